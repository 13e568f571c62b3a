/*
 * Tests the 成本价历史 screen. Download is refused before any search, and a search fills a first page
 * of 20 rows. A further page brings the total to 22, and all 22 are downloaded. A search with no
 * match gives its own message.
 */
package com.pelrefen.Activity.func.costhis;

import static com.pelrefen.testing.Screens.*;
import static org.junit.Assert.assertEquals;

import com.pelrefen.Activity.BaseActivity;
import com.pelrefen.sf.R;
import com.pelrefen.testing.AppTest;

import java.io.File;
import java.time.LocalDate;
import java.util.List;

import org.junit.Test;

public class CosthisTest extends AppTest {

	@Test
	public void searchPagesDownloadsAndSaysWhenNothingMatches() throws Exception {
		BaseActivity screen = (BaseActivity) open("成本价历史");
		// Pressed before any search, so there is no data to write.
		screen.findViewById(R.id.ButtonDownload).performClick();
		assertEquals("还没有查询到数据，不能下载!", message(screen));

		search(screen, "a");
		assertEquals(20, rows(screen).size());
		// The expected date is built at run time with LocalDate.now(), in yyyy-MM-dd form.
		assertEquals("计算日期:" + LocalDate.now(), cell(screen, 0, R.id.textViewCredate));
		assertEquals("A0001/阿莫西林胶囊/0.25g*24粒/广州白云山", cell(screen, 0, R.id.textViewGoods));
		assertEquals("(S002)", cell(screen, 0, R.id.textViewSupplyeropcode));
		// Three lines in one cell; 110.00 profit over 880.00 sales gives the 12.50 rate.
		assertEquals("销售额:880.00\n毛利:110.00\n毛利率:12.50", cell(screen, 0, R.id.textViewProfitrate));
		assertEquals("医优价:12.80  批优:12.00  零优:15.50", cell(screen, 0, R.id.textViewYyj));
		assertEquals("成本价0:  10.2000", cell(screen, 0, R.id.textViewCbj0));

		more(screen);
		// The second page adds only 2 rows, so 22 is the whole result and index 21 is its last
		// row.
		assertEquals(22, rows(screen).size());
		assertEquals("A0022/头孢克肟片/0.1g*6片/石药集团", cell(screen, 21, R.id.textViewGoods));

		File f = download(screen, "costhis");
		List<List<String>> lines = xls(f, "credate,opcode,goodsname,goodstype,prodarea,supplyername,"
				+ "supplyeropcode,grossprofit,profitrate,salemoney,yyj,pyj,lyj,cbj0,cbj1,cbj2,cbj3");
		// The sheet holds both pages, 22 lines, not just the first 20.
		assertEquals(22, lines.size());
		assertEquals("A0001", lines.get(0).get(1));

		search(screen, "维生素");
		// The message replaces an empty list when nothing matches.
		assertEquals("没有查找到相关货品信息", message(screen));
	}
}
