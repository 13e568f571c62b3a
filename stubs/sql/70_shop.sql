-- Stand-in for the back-end server used by runs and tests: the shop (purchaserequisition): customers with
-- their price rate, business scope and delivery addresses, goods with stock, each customer's matched goods
-- (我的品种), the cart per user and customer, and the orders made from it. The grids ScmGoodsNomatchQuery and
-- scm_pub_goods_match_v carry a sessioncustomid column, which the stand-in matches to the session's current
-- customer (stub.ba.SoInputBAInterface.doClearSessionInfo sets it; else the user's saved sessioncustomid).

create table pub_customer_crm_v(
    customid varchar primary key,
    customopcode varchar,
    customname varchar,
    pingyin varchar,
    pricerate decimal(5, 2)
);
insert into pub_customer_crm_v values ('C001', '1001', '华康大药房', 'HKDYF', 1.00);
insert into pub_customer_crm_v values ('C002', '1002', '华康医院', 'HKYY', 0.90);
insert into pub_customer_crm_v values ('C003', '2001', '仁心诊所', 'RXZS', 1.10);

-- Business scopes (经营范围): a customer may buy goods of its scopes only.
create table shop_scope(
    scopeid varchar primary key,
    scopename varchar
);
insert into shop_scope values ('S01', '化学药制剂');
insert into shop_scope values ('S02', '中成药');
insert into shop_scope values ('S03', '中药饮片');
insert into shop_scope values ('S04', '医疗器械');

create table shop_customer_scope(
    customid varchar,
    scopeid varchar,
    primary key(customid, scopeid)
);
insert into shop_customer_scope values ('C001', 'S01');
insert into shop_customer_scope values ('C001', 'S02');
insert into shop_customer_scope values ('C001', 'S03');
insert into shop_customer_scope values ('C002', 'S01');
insert into shop_customer_scope values ('C002', 'S02');
insert into shop_customer_scope values ('C002', 'S04');
insert into shop_customer_scope values ('C003', 'S01');

create table shop_goods(
    goodsid varchar primary key,
    goodsopcode varchar,
    goodsname varchar,
    goodspinyin varchar,
    goodstype varchar,
    prodarea varchar,
    goodsunit varchar,
    price decimal(12, 2),
    stqty int,
    scopeid varchar
);
insert into shop_goods values ('G001', 'A0101', '阿莫西林胶囊', 'AMXLJN', '0.25g*24粒', '石药集团', '盒', 12.50, 300, 'S01');
insert into shop_goods values ('G002', 'A0102', '阿司匹林肠溶片', 'ASPLCRP', '100mg*30片', '拜耳医药', '盒', 15.80, 120, 'S01');
insert into shop_goods values ('G003', 'B0201', '板蓝根颗粒', 'BLGKL', '10g*20袋', '白云山', '袋', 9.60, 0, 'S02');
insert into shop_goods values ('G004', 'D0301', '当归片', 'DGP', '500g', '甘肃岷县', '包', 45.00, 80, 'S03');
insert into shop_goods values ('G005', 'X0401', '血糖试纸', 'XTSZ', '50片/盒', '三诺生物', '盒', 88.00, 40, 'S04');
-- 22 维生素C片 (two pages of 20 for a name search)
insert into shop_goods
    select 'G' || (100 + n), 'W' || (5000 + n), '维生素C片' || n || '号', 'WSSCP', '100mg*100片', '华中药业', '瓶',
           3.00 + n / 10.0, 10 * n, 'S01'
    from system_range(1, 22) r(n);

-- 我的品种: the goods matched to each customer.
create table shop_goods_match(
    customid varchar,
    goodsid varchar,
    primary key(customid, goodsid)
);
insert into shop_goods_match values ('C001', 'G001');
insert into shop_goods_match values ('C001', 'G003');
insert into shop_goods_match values ('C002', 'G002');
insert into shop_goods_match values ('C002', 'G005');
insert into shop_goods_match values ('C003', 'G001');

-- Every goods at every customer's price (price x the customer's rate); stqty for account_type 1, stmemo for 0.
create view ScmGoodsNomatchQuery as
    select g.goodsid, c.customid as sessioncustomid, g.goodsopcode, g.goodsopcode as opcode, g.goodsname,
           g.goodspinyin, g.goodstype, g.prodarea, g.goodsunit,
           cast(round(g.price * c.pricerate, 2) as decimal(12, 2)) as unitprice, g.stqty,
           case when g.stqty > 0 then '有货' else '缺货' end as stmemo
    from shop_goods g cross join pub_customer_crm_v c;

create view scm_pub_goods_match_v as
    select q.* from ScmGoodsNomatchQuery q
    join shop_goods_match m on m.customid = q.sessioncustomid and m.goodsid = q.goodsid;

create table shop_targetpos(
    targetposid varchar primary key,
    customid varchar,
    targetposname varchar
);
insert into shop_targetpos values ('T01', 'C001', '华康大药房 中山路12号');
insert into shop_targetpos values ('T02', 'C001', '华康大药房 城东仓库');
insert into shop_targetpos values ('T03', 'C002', '华康医院 药剂科');

-- The cart: one per user and customer.
create table shop_cart(
    shopcarid int auto_increment primary key,
    username varchar,
    customid varchar,
    goodsid varchar,
    goodsqty int,
    unitprice decimal(12, 2)
);

create table shop_order(
    docid int primary key,
    docno varchar unique,
    username varchar,
    customid varchar,
    targetposid varchar,
    targetposname varchar,
    docmemo varchar,
    total decimal(14, 2),
    credate timestamp
);

create table shop_order_dtl(
    docid int,
    lineno int,
    goodsid varchar,
    goodsqty int,
    unitprice decimal(12, 2),
    total_line decimal(14, 2),
    primary key(docid, lineno)
);

insert into phone_module values ('FuncMygoodsmgrNorQuery', 'P3', '电子商城', '采购申请',
    'com.pelrefen.Activity.func.purchaserequisition.queryActivity', 'purchase.png', 300);
insert into phone_user_module values ('admin', 'FuncMygoodsmgrNorQuery');
insert into phone_user_module values ('sales', 'FuncMygoodsmgrNorQuery');
