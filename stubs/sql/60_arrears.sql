-- Stand-in for the back-end server used by runs and tests: customer arrears (customers, their sales with
-- what has been received, the goods lines of each sale), the three views the arrears screens query and
-- their module. A sale's total is the sum of its lines; its arrears are the total less what was received;
-- a customer's arrears are the sum over its unpaid sales.

create table arrears_custom(
    customid varchar primary key,
    customopcode varchar,
    customname varchar,
    salerid varchar,
    employeename varchar
);
insert into arrears_custom values ('K001', '1001', '广州仁和大药房', 'E002', '李业务');
insert into arrears_custom values ('K002', '1002', '广州惠民医院', 'E002', '李业务');
insert into arrears_custom values ('K003', '2001', '佛山康宁药店', 'E003', '王业务');

-- recaccmoney: received; nowarrearage: the part due now; wkpje: not yet invoiced.
create table arrears_sale(
    salesid varchar primary key,
    customid varchar,
    credate timestamp,
    recaccmoney decimal(12, 2),
    nowarrearage decimal(12, 2),
    wkpje decimal(12, 2)
);
insert into arrears_sale values ('XS0001', 'K001', timestamp '2026-01-05 10:00:00', 400.00, 600.00, 0.00);
insert into arrears_sale values ('XS0002', 'K001', timestamp '2026-02-10 11:00:00', 0.00, 200.00, 500.00);
insert into arrears_sale values ('XS0003', 'K001', timestamp '2025-12-01 09:00:00', 300.00, 0.00, 0.00);
insert into arrears_sale values ('XS0004', 'K002', timestamp '2026-02-20 15:00:00', 500.00, 1500.00, 0.00);
insert into arrears_sale values ('XS0005', 'K003', timestamp '2026-03-01 09:30:00', 0.00, 0.00, 800.00);

create table arrears_sale_line(
    salesid varchar,
    lineno int,
    opcode varchar,
    goodsname varchar,
    goodstype varchar,
    invno varchar,
    total_line decimal(12, 2),
    primary key(salesid, lineno)
);
insert into arrears_sale_line values ('XS0001', 1, 'G001', '阿莫西林胶囊', '0.25g*24粒', 'FP260105', 600.00);
insert into arrears_sale_line values ('XS0001', 2, 'G002', '头孢克肟片', '0.1g*6片', 'FP260105', 400.00);
insert into arrears_sale_line values ('XS0002', 1, 'G004', '维生素C片', '0.1g*100片', '', 500.00);
insert into arrears_sale_line values ('XS0003', 1, 'G001', '阿莫西林胶囊', '0.25g*24粒', 'FP251201', 300.00);
insert into arrears_sale_line values ('XS0004', 1, 'G006', '葡萄糖注射液', '250ml', 'FP260220', 2000.00);
insert into arrears_sale_line values ('XS0005', 1, 'G005', '复方甘草片', '100片', '', 800.00);

-- The unpaid sales, earliest first.
create view "phonecustomarrearagequery3g-earliest" as
    select s.credate, s.salesid, c.customid, c.customopcode, c.customname, sum(l.total_line) total, s.recaccmoney,
        s.nowarrearage, s.wkpje, sum(l.total_line) - s.recaccmoney arrearage
    from arrears_sale s join arrears_custom c on c.customid = s.customid join arrears_sale_line l on l.salesid = s.salesid
    group by s.credate, s.salesid, c.customid, c.customopcode, c.customname, s.recaccmoney, s.nowarrearage, s.wkpje
    having sum(l.total_line) > s.recaccmoney;

-- The customers owing, with their salesman.
create view phonecustomarrearagequery3g as
    select c.customopcode, c.customid, c.customname, c.salerid, c.employeename, sum(e.wkpje) wkpje,
        sum(e.nowarrearage) nowarrearage, sum(e.arrearage) arrearage
    from arrears_custom c join "phonecustomarrearagequery3g-earliest" e on e.customid = c.customid
    group by c.customopcode, c.customid, c.customname, c.salerid, c.employeename;

-- The goods lines of a sale, with its customer and what it still owes.
create view "phonecustomarrearagequery3g-goods" as
    select l.lineno, l.salesid, l.opcode, l.goodsname, l.goodstype, l.invno, l.total_line, e.credate, e.customopcode,
        e.customname, e.wkpje, e.nowarrearage, e.arrearage
    from arrears_sale_line l join "phonecustomarrearagequery3g-earliest" e on e.salesid = l.salesid;

insert into grid_sums values ('phonecustomarrearagequery3g', 'arrearage');
insert into grid_sums values ('phonecustomarrearagequery3g-earliest', 'arrearage');
insert into grid_sums values ('phonecustomarrearagequery3g-goods', 'total_line');

insert into phone_module values ('FuncPhonecustomarrearagequery', 'P6', '客户', '客户欠款',
    'com.pelrefen.Activity.func.phonecustomarrearagequery.queryActivity', 'arrearage.png', 600);
insert into phone_user_module values ('admin', 'FuncPhonecustomarrearagequery');
insert into phone_user_module values ('sales', 'FuncPhonecustomarrearagequery');
