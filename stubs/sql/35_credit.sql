-- Stand-in for the back-end server used by runs and tests: customer credit applications
-- (customcreditass) and customer agreement-price applications (prcustomassquery), the pending
-- lists the two screens query, and their two modules in the home grid.

-- Credit applications. assstatus: 1 pending, 2 agreed, 3 refused, 4 stopped.
create table customer_credit_ass_doc(
    ccassid varchar primary key,
    pinstanceid varchar,
    obeattributeid varchar unique,
    filtertitle varchar,
    ccasstype varchar,
    customopcode varchar,
    customname varchar,
    custommemo varchar,
    credit decimal(16,2),
    creditdays int,
    applycredit decimal(16,2),
    applycreditdays int,
    newcredit decimal(16,2),
    newcreditdays int,
    memo varchar,
    sjzzqkts int,
    mrzzqkts int,
    dqysk decimal(16,2),
    zjhlje decimal(16,2),
    zjhlrq date,
    inputmanid varchar,
    inputmanname varchar,
    inputdate date,
    assstatus varchar,
    checkman varchar,
    checkmemo varchar
);
insert into customer_credit_ass_doc values
    ('CC001', 'PI1001', 'OA1001', '华康药房信用额度申请', '临时调整', 'C001', '华康药房', '老客户',
     50000, 30, 80000, 45, null, null, '旺季备货', 12, 10, 42000, 15000, '2024-03-02', 'E002', '李业务', '2024-03-05',
     '1', 'admin', null),
    ('CC002', 'PI1002', 'OA1002', '仁和诊所信用额度申请', '长期调整', 'C002', '仁和诊所', '',
     20000, 15, 30000, 30, null, null, '新开科室', 5, 7, 8000, 6000, '2024-02-20', 'E002', '李业务', '2024-03-06',
     '1', 'admin', null),
    ('CC003', 'PI1003', 'OA1003', '安泰医药信用天数申请', '临时调整', 'C003', '安泰医药', '连锁',
     100000, 60, 100000, 90, null, null, '回款周期延长', 40, 30, 96000, 30000, '2024-03-01', 'E002', '李业务', '2024-03-07',
     '1', 'admin', null),
    ('CC004', 'PI1004', 'OA1004', '同济大药房信用额度申请', '长期调整', 'C004', '同济大药房', '',
     30000, 30, 60000, 30, null, null, '新增门店', 8, 8, 25000, 12000, '2024-03-03', 'E002', '李业务', '2024-03-08',
     '1', 'admin', null),
    ('CC005', 'PI1005', 'OA1005', '百姓药店信用额度申请', '临时调整', 'C005', '百姓药店', '',
     10000, 15, 15000, 15, 15000, 15, '', 3, 5, 2000, 3000, '2024-01-10', 'E002', '李业务', '2024-01-12',
     '2', 'admin', '手机审批-同意');

create view bms_customer_credit_ass_v as
    select ccassid as bmsccassid, pinstanceid, filtertitle, ccasstype, customopcode, customname, credit, creditdays,
        applycredit, applycreditdays, memo, sjzzqkts, mrzzqkts, dqysk, zjhlje, zjhlrq, inputmanid, inputmanname,
        inputdate, custommemo, obeattributeid, checkman
    from customer_credit_ass_doc where assstatus = '1';

-- Agreement-price applications. assstatus: 1 pending, 2 agreed, 3 refused, 4 stopped. prid/prstatus:
-- the agreement-price record the application belongs to and that record's approval state (1 = may
-- be stopped); pcfilter 2 = the price already exists in agreement-price management.
create table bms_pr_custom_ass_doc(
    netprid varchar primary key,
    pinstanceid varchar,
    prid varchar,
    prstatus varchar,
    pcfilter varchar,
    customid varchar,
    customopcode varchar,
    customname varchar,
    custommemo varchar,
    goodsid varchar,
    goodsno varchar,
    goodsname varchar,
    goodstype varchar,
    prodarea varchar,
    supplyername varchar,
    cbj decimal(16,4),
    price decimal(16,4),
    grossprofittax decimal(8,2),
    pricememo varchar,
    validdate date,
    validenddate date,
    inputmanname varchar,
    assstatus varchar,
    checkman varchar
);
insert into bms_pr_custom_ass_doc values
    ('NP001', '', 'PR001', '1', '', 'C001', 'C001', '华康药房', '老客户', 'G001', '10001', '阿莫西林胶囊', '0.25g*24粒',
     '石家庄', '华北制药', 8.50, 9.80, 13.27, '年度协议', '2024-03-01', '2024-12-31', '李业务', '1', null),
    ('NP002', '', 'PR002', '2', '', 'C002', 'C002', '仁和诊所', '', 'G002', '10002', '板蓝根颗粒', '10g*20袋',
     '广州', '白云山', 12.00, 13.50, 11.11, '', '2024-03-01', '2024-06-30', '李业务', '1', null),
    ('NP003', 'PI2003', '', '', '1', 'C003', 'C003', '安泰医药', '连锁', 'G003', '10003', '维生素C片', '0.1g*100片',
     '上海', '信谊药厂', 2.10, 2.60, 19.23, '', '2024-03-10', '2024-12-31', '李业务', '1', null),
    ('NP004', '', 'PR004', '1', '', 'C004', 'C004', '同济大药房', '', 'G004', '10004', '复方甘草片', '100片',
     '北京', '同仁堂', 5.20, 4.90, -6.12, '清库存', '2024-03-15', '2024-09-30', '李业务', '1', null),
    ('NP005', '', 'PR005', '1', '', 'C001', 'C001', '华康药房', '老客户', 'G003', '10003', '维生素C片', '0.1g*100片',
     '上海', '信谊药厂', 2.10, 2.50, 16.00, '', '2024-03-20', '2024-12-31', '李业务', '1', null),
    ('NP006', '', 'PR006', '1', '', 'C005', 'C005', '百姓药店', '', 'G001', '10001', '阿莫西林胶囊', '0.25g*24粒',
     '石家庄', '华北制药', 8.50, 9.60, 11.46, '', '2024-01-01', '2024-12-31', '李业务', '2', 'admin');
-- In a workflow without an agreement-price record, but already in agreement-price management: may be stopped.
insert into bms_pr_custom_ass_doc values
    ('NP007', 'PI2007', '', '', '2', 'C002', 'C002', '仁和诊所', '', 'G004', '10004', '复方甘草片', '100片',
     '北京', '同仁堂', 5.20, 5.80, 10.34, '', '2024-03-25', '2024-12-31', '李业务', '1', null);

create view bms_pr_custom_ass_v_query as
    select netprid, cbj, grossprofittax, pricememo, validdate, validenddate, customname, customopcode, custommemo,
        goodsname, goodstype, price, prodarea, inputmanname, supplyername, goodsno, pinstanceid, goodsid, customid,
        prid, prstatus, pcfilter
    from bms_pr_custom_ass_doc where assstatus = '1';

insert into phone_module values
    ('FuncCustomcreditass', 'P3', '审批', '客户信用审批', 'com.pelrefen.Activity.func.customcreditass.queryActivity', 'credit.png', 350),
    ('FuncPrcustomassquery', 'P3', '审批', '客户协议价审批', 'com.pelrefen.Activity.func.prcustomassquery.queryActivity', 'dz.png', 360);
insert into phone_user_module values ('admin', 'FuncCustomcreditass'), ('admin', 'FuncPrcustomassquery');
