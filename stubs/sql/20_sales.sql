-- Stand-in for the back-end server used by runs and tests: sales flow and stock data (stages and salesmen
-- of each user, stock, sales flow, sales totals, goods received) and the eight modules of these screens.

-- The stages (sites) each user may query; retStage answers the signed-in user's.
create table user_stage(
    username varchar,
    stageid varchar,
    stagename varchar,
    primary key(username, stageid)
);
insert into user_stage values ('admin', '1', '广州配送站');
insert into user_stage values ('admin', '2', '深圳配送站');
insert into user_stage values ('sales', '1', '广州配送站');

-- The salesmen each user may choose; retSaler answers the signed-in user's.
create table user_saler(
    username varchar,
    employeeid varchar,
    opcode varchar,
    employeename varchar,
    primary key(username, employeeid)
);
insert into user_saler values ('admin', 'E002', '002', '李业务');
insert into user_saler values ('admin', 'E003', '003', '王业务');
insert into user_saler values ('sales', 'E002', '002', '李业务');

-- Stock by lot (库存查询) and its totals by goods (库存汇总).
create table salesstqueryquery(
    stageid varchar,
    opcode varchar,
    goodsname varchar,
    goodstype varchar,
    goodsunit varchar,
    prodarea varchar,
    goodsstatus varchar,
    lotno varchar,
    invaliddate date,
    goodsqty int
);
insert into salesstqueryquery values ('1', 'G001', '阿莫西林胶囊', '0.25g*24粒', '盒', '广州白云山', '合格', 'L2401', date '2027-06-30', 120);
insert into salesstqueryquery values ('1', 'G001', '阿莫西林胶囊', '0.25g*24粒', '盒', '广州白云山', '合格', 'L2402', date '2027-09-30', 80);
insert into salesstqueryquery values ('1', 'G002', '头孢克肟片', '0.1g*6片', '盒', '广州白云山', '合格', 'L2310', date '2026-12-31', 45);
insert into salesstqueryquery values ('1', 'G003', '布洛芬缓释胶囊', '0.3g*20粒', '盒', '中美天津史克', '停售', '无货', null, 0);
insert into salesstqueryquery values ('2', 'G001', '阿莫西林胶囊', '0.25g*24粒', '盒', '广州白云山', '合格', 'L2403', date '2027-10-31', 300);
insert into salesstqueryquery values ('2', 'G004', '维生素C片', '0.1g*100片', '瓶', '华北制药', '合格', 'L2405', date '2028-01-31', 60);

create view salesstquerysumarize as
    select stageid, opcode, goodsname, goodstype, goodsunit, prodarea, sum(goodsqty) goodsqty
    from salesstqueryquery group by stageid, opcode, goodsname, goodstype, goodsunit, prodarea;

-- Sales flow lines (销售流向): stage 1 has 25 lines of March 2026, so a search over March gives two pages.
create table salesflowsqueryquery3g(
    credate timestamp,
    stageid varchar,
    customopcode varchar,
    customname varchar,
    customkind varchar,
    opcode varchar,
    goodsname varchar,
    goodstype varchar,
    goodsunit varchar,
    prodarea varchar,
    lotno varchar,
    goodsqty int
);
insert into salesflowsqueryquery3g
    select timestamp '2026-03-01 09:30:00' + x * interval '1' day, '1',
        'C00' || (mod(x, 3) + 1),
        case mod(x, 3) when 0 then '广州仁和大药房' when 1 then '广州惠民医院' else '佛山康宁药店' end,
        case mod(x, 3) when 1 then '医院' else '药店' end,
        'G001', '阿莫西林胶囊', '0.25g*24粒', '盒', '广州白云山', 'L2401', 10 + x
    from system_range(0, 24) as r(x);
insert into salesflowsqueryquery3g values (timestamp '2026-03-05 10:00:00', '1', 'C001', '广州仁和大药房', '药店', 'G002', '头孢克肟片', '0.1g*6片', '盒', '广州白云山', 'L2310', 7);
insert into salesflowsqueryquery3g values (timestamp '2026-04-02 10:00:00', '1', 'C002', '广州惠民医院', '医院', 'G001', '阿莫西林胶囊', '0.25g*24粒', '盒', '广州白云山', 'L2402', 50);
insert into salesflowsqueryquery3g values (timestamp '2026-03-06 11:00:00', '2', 'C004', '深圳海王星辰', '药店', 'G001', '阿莫西林胶囊', '0.25g*24粒', '盒', '广州白云山', 'L2403', 30);

-- Flow totals by day, customer and goods (流向汇总).
create view salesflowsquerysumarize as
    select cast(credate as date) credate, stageid, customopcode, customname, opcode, goodsname, goodstype, goodsunit,
        prodarea, sum(goodsqty) goodsqty
    from salesflowsqueryquery3g
    group by stageid, cast(credate as date), customopcode, customname, opcode, goodsname, goodstype, goodsunit, prodarea;

-- The dz flow (流向查询-dz, 流向汇总-dz): these screens always send stage 1.
create table salesflowsdzqueryquery3g(
    credate timestamp,
    stageid varchar,
    customopcode varchar,
    customname varchar,
    customkind varchar,
    opcode varchar,
    goodsname varchar,
    goodstype varchar,
    goodsunit varchar,
    prodarea varchar,
    lotno varchar,
    goodsqty int
);
insert into salesflowsdzqueryquery3g values (timestamp '2026-03-03 09:00:00', '1', 'D001', '东莞百姓药房', '药店', 'G005', '复方甘草片', '100片', '瓶', '北京双鹤', 'D2401', 12);
insert into salesflowsdzqueryquery3g values (timestamp '2026-03-03 15:00:00', '1', 'D001', '东莞百姓药房', '药店', 'G005', '复方甘草片', '100片', '瓶', '北京双鹤', 'D2402', 8);
insert into salesflowsdzqueryquery3g values (timestamp '2026-03-10 10:00:00', '1', 'D002', '东莞人民医院', '医院', 'G006', '葡萄糖注射液', '250ml', '瓶', '四川科伦', 'D2403', 40);
insert into salesflowsdzqueryquery3g values (timestamp '2026-03-04 10:00:00', '2', 'D003', '深圳一心堂', '药店', 'G005', '复方甘草片', '100片', '瓶', '北京双鹤', 'D2404', 5);

create view salesflowsdzsumarizequery as
    select cast(credate as date) credate, stageid, customopcode, customname, opcode, goodsname, goodstype, goodsunit,
        prodarea, sum(goodsqty) goodsqty
    from salesflowsdzqueryquery3g
    group by stageid, cast(credate as date), customopcode, customname, opcode, goodsname, goodstype, goodsunit, prodarea;

-- Sales totals by customer and salesman (销售汇总); its screen reads a 汇总合计 row of total.
create table salessumquery(
    customopcode varchar,
    customname varchar,
    custommemo varchar,
    employeeopcode varchar,
    employeename varchar,
    ratime timestamp,
    total decimal(12, 2)
);
insert into salessumquery values ('C001', '广州仁和大药房', '老客户', '002', '李业务', timestamp '2026-03-02 10:00:00', 1200.50);
insert into salessumquery values ('C002', '广州惠民医院', '月结', '002', '李业务', timestamp '2026-03-15 14:00:00', 3400.00);
insert into salessumquery values ('C003', '佛山康宁药店', '新客户', '003', '王业务', timestamp '2026-03-20 09:00:00', 860.00);
insert into salessumquery values ('C001', '广州仁和大药房', '老客户', '002', '李业务', timestamp '2026-04-03 10:00:00', 500.00);
insert into grid_sums values ('salessumquery', 'total');

-- Goods received (进货入库查询): stage 1 has 23 receipts of March 2026 (two pages); its screen reads a 汇总合计 row of inqty.
create table bmsioin(
    keepdate timestamp,
    stageid varchar,
    opcode varchar,
    goodsname varchar,
    goodstype varchar,
    prodarea varchar,
    goodsunit varchar,
    lotno varchar,
    companyopcode varchar,
    companyname varchar,
    inqty int,
    invaliddate date,
    redate date
);
insert into bmsioin
    select timestamp '2026-03-01 08:00:00' + x * interval '1' day, '1', 'G001', '阿莫西林胶囊', '0.25g*24粒', '广州白云山', '盒',
        'L24' || (10 + x), 'S001', '广州医药有限公司', 100 + x, date '2027-06-30', cast(dateadd(day, x, date '2026-03-01') as date)
    from system_range(0, 22) as r(x);
insert into bmsioin values (timestamp '2026-03-08 09:00:00', '1', 'G004', '维生素C片', '0.1g*100片', '华北制药', '瓶', 'L2405',
    'S002', '华北医药商业', 40, date '2028-01-31', date '2026-03-08');
insert into bmsioin values (timestamp '2026-03-09 09:00:00', '2', 'G001', '阿莫西林胶囊', '0.25g*24粒', '广州白云山', '盒', 'L2450',
    'S001', '广州医药有限公司', 70, date '2027-08-31', date '2026-03-09');
insert into grid_sums values ('bmsioin', 'inqty');

insert into phone_module values ('FuncSalesstquery', 'P2', '销售', '库存查询',
    'com.pelrefen.Activity.func.salesst.queryActivity', 'stock.png', 200);
insert into phone_module values ('FuncSalesstsumquery', 'P2', '销售', '库存汇总',
    'com.pelrefen.Activity.func.salesstsum.queryActivity', 'stock.png', 201);
insert into phone_module values ('FuncSalesflowsquery', 'P2', '销售', '销售流向',
    'com.pelrefen.Activity.func.salesflow.queryActivity', 'salesflow.png', 202);
insert into phone_module values ('FuncSalesflowssumquery', 'P2', '销售', '流向汇总',
    'com.pelrefen.Activity.func.salesflowsum.queryActivity', 'salesflow.png', 203);
insert into phone_module values ('FuncSalesflowsdzquery', 'P2', '销售', '流向查询-dz',
    'com.pelrefen.Activity.func.salesflowdz.queryActivity', 'dz.png', 204);
insert into phone_module values ('FuncSalesflowsdzsumquery', 'P2', '销售', '流向汇总-dz',
    'com.pelrefen.Activity.func.salesflowsumdz.queryActivity', 'dz.png', 205);
insert into phone_module values ('FuncSalessumquery', 'P2', '销售', '销售汇总',
    'com.pelrefen.Activity.func.salessumquery.queryActivity', 'salessum.png', 206);
insert into phone_module values ('FuncIoinquery', 'P2', '销售', '进货入库查询',
    'com.pelrefen.Activity.func.ioinquery.queryActivity', 'ioin.png', 207);
insert into phone_user_module values ('admin', 'FuncSalesstquery');
insert into phone_user_module values ('admin', 'FuncSalesstsumquery');
insert into phone_user_module values ('admin', 'FuncSalesflowsquery');
insert into phone_user_module values ('admin', 'FuncSalesflowssumquery');
insert into phone_user_module values ('admin', 'FuncSalesflowsdzquery');
insert into phone_user_module values ('admin', 'FuncSalesflowsdzsumquery');
insert into phone_user_module values ('admin', 'FuncSalessumquery');
insert into phone_user_module values ('admin', 'FuncIoinquery');
insert into phone_user_module values ('sales', 'FuncSalesstsumquery');
insert into phone_user_module values ('sales', 'FuncSalessumquery');
