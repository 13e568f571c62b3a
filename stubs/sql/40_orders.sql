-- Stand-in for the back-end server used by runs and tests: orders and their lines (我的订单 myorder,
-- 订单跟踪 sotracer), sales receipts with their lines and approval marks (销售回款单查询 bmssarecquery),
-- the customer-to-salesman view the receipt search names, and the three modules for admin.
-- Dates follow the current date so that a search over the last days finds them.

-- Orders: one row per order; the totals come from the lines.
create table scm_sa_doc(
    salesid varchar primary key,
    credate date,
    customid varchar,
    customopcode varchar,
    customname varchar,
    targetpostname varchar,
    address varchar,
    targetdate date,
    completed varchar,
    sowmsstatus varchar
);
insert into scm_sa_doc values
 ('SO0001', dateadd(day, -1, current_date), 'C001', '1001', '阳光大药房', '阳光大药房(文三路店)', '杭州市西湖区文三路1号',
  current_date, '未完成', '已审核;已分配;待出库'),
 ('SO0002', dateadd(day, -3, current_date), 'C002', '1002', '康泰医药', '康泰医药仓库', '杭州市拱墅区湖墅南路8号',
  dateadd(day, -1, current_date), '已完成', '已审核;已出库;已送达'),
 ('SO0003', dateadd(day, -30, current_date), 'C001', '1001', '阳光大药房', '阳光大药房(文三路店)', '杭州市西湖区文三路1号',
  dateadd(day, -28, current_date), '已完成', '已审核;已出库;已送达'),
 ('SO0004', current_date, 'C003', '2001', '仁和诊所', '仁和诊所药房', '杭州市上城区解放路20号',
  dateadd(day, 2, current_date), '未完成', '已审核');

-- Order lines, with the goods' code, pinyin and name the goods search fragments name.
create table scm_sa_dtl_v(
    salesdtlid varchar primary key,
    salesid varchar,
    goodsopcode varchar,
    goodspinyin varchar,
    goodsname varchar,
    goodstype varchar,
    prodarea varchar,
    goodsunit varchar,
    unitprice decimal(12, 2),
    goodsqty decimal(12, 2),
    rationqty decimal(12, 2),
    total_line decimal(12, 2),
    saldtlstatus varchar,
    lotno varchar
);
insert into scm_sa_dtl_v values
 ('SD000101', 'SO0001', 'A001', 'AMXLJN', '阿莫西林胶囊', '0.25g*24粒', '广州白云山', '盒', 12.50, 10, 10, 125.00, '已分配', 'L2401'),
 ('SD000102', 'SO0001', 'B002', 'BLFHSJN', '布洛芬缓释胶囊', '0.3g*20粒', '中美史克', '盒', 18.00, 5, 4, 90.00, '部分分配', 'L2402'),
 ('SD000201', 'SO0002', 'G003', 'GMLKL', '感冒灵颗粒', '10g*9袋', '华润三九', '盒', 15.80, 20, 20, 316.00, '已出库', 'L2403'),
 ('SD000202', 'SO0002', 'W004', 'WSSCP', '维生素C片', '0.1g*100片', '东北制药', '瓶', 6.00, 30, 30, 180.00, '已出库', 'L2404'),
 ('SD000203', 'SO0002', 'A001', 'AMXLJN', '阿莫西林胶囊', '0.25g*24粒', '广州白云山', '盒', 12.50, 8, 8, 100.00, '已出库', 'L2401'),
 ('SD000301', 'SO0003', 'W004', 'WSSCP', '维生素C片', '0.1g*100片', '东北制药', '瓶', 6.00, 10, 10, 60.00, '已出库', 'L2305');
-- A large order: 23 lines, more than one page of 20.
insert into scm_sa_dtl_v
 select 'SD0004' || lpad(cast(n as varchar), 2, '0'), 'SO0004', 'S' || lpad(cast(n as varchar), 3, '0'), 'ZSQ',
        '一次性注射器' || n || '号', '100支', '山东威高', '盒', 20.00, n, n, 20.00 * n, '已审核', 'L25' || n
 from system_range(1, 23) r(n);

create view scm_sa_doc_phone_v as
 select d.salesid, d.credate, d.customid, d.customopcode, d.customname,
        (select sum(b.total_line) from scm_sa_dtl_v b where b.salesid = d.salesid) total,
        d.targetpostname, d.completed, d.sowmsstatus
 from scm_sa_doc d;

create view scm_sa_dtl_phone_v as
 select salesdtlid, salesid, goodsopcode, goodsname, goodstype, prodarea, goodsunit, unitprice, goodsqty,
        rationqty, total_line, saldtlstatus, lotno
 from scm_sa_dtl_v;

create view eb_bms_sa_doc_scm_v as
 select d.salesid, d.credate, d.customopcode, d.customname,
        (select sum(b.total_line) from scm_sa_dtl_v b where b.salesid = d.salesid) total,
        d.targetpostname, d.address, d.targetdate, d.sowmsstatus
 from scm_sa_doc d;

create view eb_bms_sa_dtl_scm_v as
 select salesdtlid, salesid, goodsopcode opcode, goodsname, goodstype, prodarea, goodsunit, unitprice, goodsqty,
        rationqty facqty, total_line, saldtlstatus sodtlstatus
 from scm_sa_dtl_v;

-- Which salesman looks after which customer.
create table pub_custom_to_saler_v(
    customid varchar,
    employeeopcode varchar,
    employeename varchar,
    primary key(customid, employeeopcode)
);
insert into pub_custom_to_saler_v values ('C001', '002', '李业务'), ('C003', '002', '李业务'), ('C002', '003', '王业务');

-- Sales receipts and their lines; checkflag/checkman hold the approval decision (同意/不同意) and who made it.
create table bms_sa_rec_doc(
    sarecid varchar primary key,
    credate date,
    customid varchar,
    customopcode varchar,
    customname varchar,
    rectype varchar,
    recmethod varchar,
    salername varchar,
    custommemo varchar,
    checkflag varchar,
    checkman varchar
);
insert into bms_sa_rec_doc values
 ('SR0001', dateadd(day, -1, current_date), 'C001', '1001', '阳光大药房', '现款', '转账', '李业务', '按时回款', null, null),
 ('SR0002', dateadd(day, -2, current_date), 'C002', '1002', '康泰医药', '预收款', '现金', '王业务', '', null, null),
 ('SR0003', dateadd(day, -30, current_date), 'C001', '1001', '阳光大药房', '现款', '支票', '李业务', '部分回款', null, null),
 ('SR0004', current_date, 'C003', '2001', '仁和诊所', '现款', '转账', '李业务', '', null, null);

create table bms_sa_rec_dtl_query(
    sarecdtlid varchar primary key,
    sarecid varchar,
    opcode varchar,
    goodsname varchar,
    goodstype varchar,
    prodarea varchar,
    unitprice decimal(12, 2),
    goodsqty decimal(12, 2),
    total_line decimal(12, 2),
    checkflag varchar,
    checkman varchar
);
insert into bms_sa_rec_dtl_query values
 ('SRD000101', 'SR0001', 'A001', '阿莫西林胶囊', '0.25g*24粒', '广州白云山', 12.50, 10, 125.00, null, null),
 ('SRD000102', 'SR0001', 'B002', '布洛芬缓释胶囊', '0.3g*20粒', '中美史克', 18.00, 4, 72.00, null, null),
 ('SRD000201', 'SR0002', 'G003', '感冒灵颗粒', '10g*9袋', '华润三九', 15.80, 20, 316.00, null, null),
 ('SRD000301', 'SR0003', 'W004', '维生素C片', '0.1g*100片', '东北制药', 6.00, 10, 60.00, null, null),
 ('SRD000401', 'SR0004', 'S001', '一次性注射器1号', '100支', '山东威高', 20.00, 5, 100.00, null, null);

create view bms_sa_rec_doc_query as
 select d.sarecid, d.credate, d.customid, d.customopcode, d.customname,
        (select sum(l.total_line) from bms_sa_rec_dtl_query l where l.sarecid = d.sarecid) total,
        d.rectype, d.recmethod, d.salername, d.custommemo, d.checkflag, d.checkman
 from bms_sa_rec_doc d;

-- The screens read a 汇总合计 row without sending sumfieldnames.
insert into grid_sums values ('scm_sa_doc_phone_v', 'total');
insert into grid_sums values ('bms_sa_rec_doc_query', 'total');
insert into grid_sums values ('bms_sa_rec_dtl_query', 'total_line');

insert into phone_module values
 ('FuncMyordermgr', 'P4', '订单回款', '我的订单', 'com.pelrefen.Activity.func.myorder.queryActivity', 'myorder.png', 400),
 ('FuncSotracer', 'P4', '订单回款', '订单跟踪', 'com.pelrefen.Activity.func.sotracer.queryActivity', 'tracer.png', 410),
 ('FuncBmssarecquery', 'P4', '订单回款', '销售回款单查询', 'com.pelrefen.Activity.func.bmssarecquery.queryActivity',
  'sasettle.png', 420);
insert into phone_user_module values ('admin', 'FuncMyordermgr'), ('admin', 'FuncSotracer'), ('admin', 'FuncBmssarecquery');
