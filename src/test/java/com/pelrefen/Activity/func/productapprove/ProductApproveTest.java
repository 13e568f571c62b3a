package com.pelrefen.Activity.func.productapprove;

import static org.junit.Assert.assertEquals;

import com.pelrefen.Activity.BaseActivity;
import com.pelrefen.Activity.func.ApprovalTest;
import com.pelrefen.sf.R;

import java.util.Arrays;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.junit.Test;

public class ProductApproveTest extends ApprovalTest {

	@Test
	public void theListShowsThePendingApplications() {
		BaseActivity a = open("商品审批");
		assertEquals(Arrays.asList("PA0001", "PA0002", "PA0003"), column(a, "assid"));
		assertEquals("阿莫西林胶囊", text(row(a, 0), R.id.textView_pname));
	}

	@Test
	public void refusingOneRecordsItAndDropsItsRow() throws Exception {
		BaseActivity a = open("商品审批");
		editActivity e = openRow(a, 2, editActivity.class);
		assertEquals("板蓝根颗粒", text(e.getWindow().getDecorView(), R.id.TV_pname));
		decide(a, e, R.id.disagree, "确定不同意?", "审批成功!");
		assertEquals("2", db("select checkflag from dw_product_ass where assid = 'PA0003'"));
		assertEquals(Arrays.asList("PA0001", "PA0002"), column(a, "assid"));
	}

	@Test
	public void aBatchAgreesTheTwoChosenApplications() throws Exception {
		BaseActivity a = open("商品审批");
		batchTwo(a, true, "确定同意?", "审批成功!共处理2条");
		assertEquals("PA0001,PA0002", db("select listagg(assid, ',') within group (order by assid)"
				+ " from dw_product_ass where checkflag = '1'"));
		assertEquals(Arrays.asList("PA0003"), column(a, "assid"));
	}

	@Test
	public void downloadWritesThePendingApplications() throws Exception {
		HSSFSheet s = download(open("商品审批"));
		assertEquals("uproductassid", s.getRow(0).getCell(0).getStringCellValue());
		assertEquals(3, s.getLastRowNum());
		assertEquals("板蓝根颗粒", s.getRow(3).getCell(1).getStringCellValue());
	}
}
