-- Stand-in for the back-end server used by runs and tests: the six plain query screens (成本价历史, 价格查询,
-- 区组销售, 库存历史, 回笼天数, 结算查询): their grids' tables with the columns the screens and their downloads
-- read, the summary fields of the grids whose screens read a 汇总合计 row, and the modules for admin.
-- Rows dated current_date fall inside the screens' default date ranges; the older ones fall outside them.

-- costhis: 22 rows of today (two pages of 20) plus one old row.
create table costhisquery(
    opcode varchar,
    goodsname varchar,
    goodstype varchar,
    prodarea varchar,
    supplyername varchar,
    supplyeropcode varchar,
    credate date,
    grossprofit decimal(14, 2),
    profitrate decimal(8, 2),
    salemoney decimal(14, 2),
    yyj decimal(12, 2),
    pyj decimal(12, 2),
    lyj decimal(12, 2),
    cbj0 decimal(12, 4),
    cbj1 decimal(12, 4),
    cbj2 decimal(12, 4),
    cbj3 decimal(12, 4)
);
insert into costhisquery
select 'A' || lpad(cast(x as varchar), 4, '0'),
    case when mod(x, 2) = 1 then '阿莫西林胶囊' else '头孢克肟片' end,
    case when mod(x, 2) = 1 then '0.25g*24粒' else '0.1g*6片' end,
    case when mod(x, 2) = 1 then '广州白云山' else '石药集团' end,
    '华南医药供应公司', 'S' || lpad(cast(mod(x, 3) + 1 as varchar), 3, '0'),
    current_date,
    100 + x * 10, 12.5, 800 + x * 80, 12.80, 12.00, 15.50, 10.2000, 10.1000, 10.0000, 9.9000
from system_range(1, 22) r(x);
insert into costhisquery values ('B0001', '维生素C片', '0.1g*100片', '华北制药', '北方医药公司', 'S009',
    dateadd(day, -400, current_date), 50.00, 20.00, 250.00, 5.60, 5.20, 6.80, 4.5000, 4.4000, 4.3000, 4.2000);

-- dzprice
create table searchdzpricequery(
    opcode varchar,
    goodsname varchar,
    goodspinyin varchar,
    goodstype varchar,
    priceunit varchar,
    prodarea varchar,
    dzgoodsqty decimal(12, 2),
    qtgoodsqty decimal(12, 2),
    schyj decimal(12, 2),
    yyj decimal(12, 2)
);
insert into searchdzpricequery values ('A0001', '阿莫西林胶囊', 'AMXLJN', '0.25g*24粒', '盒', '广州白云山', 120, 300, 15.80, 12.80);
insert into searchdzpricequery values ('A0002', '阿奇霉素片', 'AQMSP', '0.25g*6片', '盒', '辉瑞制药', 40, 85, 28.50, 24.00);
insert into searchdzpricequery values ('B0101', '板蓝根颗粒', 'BLGKL', '10g*20袋', '包', '白云山和记', 500, 1200, 18.00, 15.60);
insert into searchdzpricequery values ('C0301', '穿心莲片', 'CXLP', '0.105g*100片', '瓶', '广西花红', 60, 0, 9.90, 8.50);

-- ebcustomareasales (pages of 100; the screen reads the sum of total from the 汇总合计 row)
create table zx_custommemo_sales(
    ebcustommemo_sa varchar,
    credate date,
    total decimal(14, 2)
);
insert into zx_custommemo_sales values ('华东一区', current_date, 12500.50);
insert into zx_custommemo_sales values ('华东二区', current_date, 8300.00);
insert into zx_custommemo_sales values ('华南一区', current_date, 4200.25);
insert into zx_custommemo_sales values ('华东一区', dateadd(day, -400, current_date), 99999.00);
insert into grid_sums values ('zx_custommemo_sales', 'total');

-- iohistory (the download names qtydate and stgoodsqty, the list reads bkdate and goodsqty)
create table bmsiohistory(
    opcode varchar,
    goodsname varchar,
    goodstype varchar,
    prodarea varchar,
    goodsunit varchar,
    goodsqty decimal(12, 2),
    bkdate date,
    qtydate date,
    stgoodsqty decimal(12, 2)
);
insert into bmsiohistory values ('A0001', '阿莫西林胶囊', '0.25g*24粒', '广州白云山', '盒', 320, current_date, current_date, 320);
insert into bmsiohistory values ('A0002', '阿奇霉素片', '0.25g*6片', '辉瑞制药', '盒', 85, current_date, current_date, 85);
insert into bmsiohistory values ('B0101', '板蓝根颗粒', '10g*20袋', '白云山和记', '包', 1200, current_date, current_date, 1200);
insert into bmsiohistory values ('A0001', '阿莫西林胶囊', '0.25g*24粒', '广州白云山', '盒', 500,
    dateadd(day, -400, current_date), dateadd(day, -400, current_date), 500);

-- recdaysquery
create table recdaysquery(
    customopcode varchar,
    customname varchar,
    employeename varchar,
    custommemo varchar,
    recmoney decimal(14, 2),
    billdays int,
    immedays int,
    ratime date
);
insert into recdaysquery values ('1001', '广州市第一人民医院', '李业务', '华南一区', 56000.00, 45, 30, current_date);
insert into recdaysquery values ('1002', '深圳康泰大药房', '李业务', '华南一区', 12800.00, 20, 15, current_date);
insert into recdaysquery values ('2001', '上海华山医院', '王业务', '华东一区', 88000.00, 60, 52, current_date);
insert into recdaysquery values ('1001', '广州市第一人民医院', '李业务', '华南一区', 9000.00, 90, 80, dateadd(day, -400, current_date));

-- bmssasettlerealqry (the screen reads the sum of total_line from the 汇总合计 row; the download also names
-- salername and salesdeptname)
create table bms_sa_settle_real_qry(
    credate timestamp,
    customopcode varchar,
    customname varchar,
    opcode varchar,
    goodsname varchar,
    goodspinyin varchar,
    goodstype varchar,
    prodarea varchar,
    goodsunit varchar,
    goodsqty decimal(12, 2),
    unitprice decimal(12, 4),
    total_line decimal(14, 2),
    invno varchar,
    salername varchar,
    salesdeptname varchar
);
insert into bms_sa_settle_real_qry values (current_date + time '09:30:00', '1001', '广州市第一人民医院', 'A0001', '阿莫西林胶囊',
    'AMXLJN', '0.25g*24粒', '广州白云山', '盒', 100, 12.8000, 1280.00, 'FP0001', '李业务', '销售部');
insert into bms_sa_settle_real_qry values (current_date + time '10:15:00', '1001', '广州市第一人民医院', 'B0101', '板蓝根颗粒',
    'BLGKL', '10g*20袋', '白云山和记', '包', 50, 15.6000, 780.00, 'FP0001', '李业务', '销售部');
insert into bms_sa_settle_real_qry values (current_date + time '14:00:00', '2001', '上海华山医院', 'A0002', '阿奇霉素片',
    'AQMSP', '0.25g*6片', '辉瑞制药', '盒', 30, 24.0000, 720.00, 'FP0002', '王业务', '销售部');
insert into bms_sa_settle_real_qry values (dateadd(day, -400, current_date) + time '09:00:00', '1001', '广州市第一人民医院',
    'A0001', '阿莫西林胶囊', 'AMXLJN', '0.25g*24粒', '广州白云山', '盒', 10, 12.8000, 128.00, 'FP0000', '李业务', '销售部');
insert into grid_sums values ('bms_sa_settle_real_qry', 'total_line');

insert into phone_module values ('FuncCosthisquery', 'P2', '查询', '成本价历史',
    'com.pelrefen.Activity.func.costhis.queryActivity', 'costhis.png', 210);
insert into phone_module values ('FuncDzpricequery', 'P2', '查询', '价格查询',
    'com.pelrefen.Activity.func.dzprice.queryActivity', 'dz.png', 220);
insert into phone_module values ('FuncEbcustomareasales', 'P2', '查询', '区组销售',
    'com.pelrefen.Activity.func.ebcustomareasales.queryActivity', 'areasales.png', 230);
insert into phone_module values ('FuncIohistoryquery', 'P2', '查询', '库存历史',
    'com.pelrefen.Activity.func.iohistory.queryActivity', 'hisstock.png', 240);
insert into phone_module values ('FuncRecdaysquery', 'P2', '查询', '回笼天数',
    'com.pelrefen.Activity.func.recdaysquery.queryActivity', 'recdays.png', 250);
insert into phone_module values ('FuncBmssasettlerealqry', 'P2', '查询', '结算查询',
    'com.pelrefen.Activity.func.bmssasettlerealqry.queryActivity', 'sasettle.png', 260);
insert into phone_user_module values ('admin', 'FuncCosthisquery');
insert into phone_user_module values ('admin', 'FuncDzpricequery');
insert into phone_user_module values ('admin', 'FuncEbcustomareasales');
insert into phone_user_module values ('admin', 'FuncIohistoryquery');
insert into phone_user_module values ('admin', 'FuncRecdaysquery');
insert into phone_user_module values ('admin', 'FuncBmssasettlerealqry');
