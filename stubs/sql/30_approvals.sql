-- Stand-in for the back-end server used by runs and tests: the approval lists (customer, product and
-- vendor first approvals, over-batch applications, special-price applications). Each base table keeps
-- every application with its decision; the *_query views the app names list the pending ones only.
-- checkflag: 0 pending, 1 agreed, 2 refused (or stopped).

create table dw_customer_ass(
    customassid varchar primary key,
    customername varchar,
    cname2 varchar,
    cname6 varchar,
    inputman varchar,
    saler varchar,
    finishflag varchar,
    nextstep varchar,
    addedflag varchar,
    credate date,
    asstype varchar,
    assid varchar unique,
    stageid varchar,
    checkflag varchar default '0',
    checkman varchar,
    checkdate timestamp
);
-- 23 pending (two pages of 20) and one already agreed.
insert into dw_customer_ass(customassid, customername, cname2, cname6, inputman, saler, finishflag,
        nextstep, addedflag, credate, asstype, assid, stageid)
    select 'KH' || lpad("X", 4, '0'), '客户' || "X" || '号药店', '药店', '广州', '王录入', '李业务', '否',
        '部门经理审批', '否', dateadd(day, "X", date '2026-02-01'), '客户首营', 'CA' || lpad("X", 4, '0'), '1'
    from system_range(1, 23);
insert into dw_customer_ass values ('KH0900', '旧客户诊所', '诊所', '佛山', '王录入', '李业务', '是',
    '', '否', date '2026-01-05', '客户首营', 'CA0900', '1', '1', '张经理', timestamp '2026-01-06 09:00:00');
create view dw_customer_ass_v_query as
    select customassid, customername, cname2, cname6, inputman, saler, finishflag, nextstep, addedflag,
        credate, asstype, assid, stageid
    from dw_customer_ass where checkflag = '0';

create table dw_product_ass(
    uproductassid varchar primary key,
    pname varchar,
    punit varchar,
    ptype varchar,
    pprodarea varchar,
    factoryname varchar,
    inputman varchar,
    supplyername varchar,
    finishflag varchar,
    nextstep varchar,
    addedflag varchar,
    credate date,
    assid varchar unique,
    asstype varchar,
    stageid varchar,
    checkflag varchar default '0',
    checkman varchar,
    checkdate timestamp
);
insert into dw_product_ass(uproductassid, pname, punit, ptype, pprodarea, factoryname, inputman, supplyername,
        finishflag, nextstep, addedflag, credate, assid, asstype, stageid) values
    ('SP0001', '阿莫西林胶囊', '盒', '0.25g*24粒', '广东', '白云山制药', '王录入', '康达医药', '否', '部门经理审批', '否', date '2026-02-10', 'PA0001', '商品首营', '1'),
    ('SP0002', '布洛芬缓释胶囊', '盒', '0.3g*20粒', '天津', '中美史克', '王录入', '康达医药', '否', '部门经理审批', '否', date '2026-02-11', 'PA0002', '商品首营', '1'),
    ('SP0003', '板蓝根颗粒', '袋', '10g*20袋', '广州', '香雪制药', '赵采购', '华南医药', '否', '部门经理审批', '否', date '2026-02-12', 'PA0003', '商品首营', '1');
insert into dw_product_ass values ('SP0900', '维生素C片', '瓶', '0.1g*100片', '河北', '华北制药', '王录入', '康达医药',
    '是', '', '否', date '2026-01-08', 'PA0900', '商品首营', '1', '2', '张经理', timestamp '2026-01-09 10:00:00');
create view dw_product_ass_v_query as
    select uproductassid, pname, punit, ptype, pprodarea, factoryname, inputman, supplyername, finishflag,
        nextstep, addedflag, credate, assid, asstype, stageid
    from dw_product_ass where checkflag = '0';

create table dw_vender_ass(
    uvenderassid varchar primary key,
    vendername varchar,
    vname2 varchar,
    inputman varchar,
    ywperson varchar,
    finishflag varchar,
    nextstep varchar,
    addedflag varchar,
    credate date,
    asstype varchar,
    assid varchar unique,
    stageid varchar,
    checkflag varchar default '0',
    checkman varchar,
    checkdate timestamp
);
insert into dw_vender_ass(uvenderassid, vendername, vname2, inputman, ywperson, finishflag, nextstep, addedflag,
        credate, asstype, assid, stageid) values
    ('GYS0001', '康达医药有限公司', '批发', '王录入', '赵采购', '否', '部门经理审批', '否', date '2026-02-15', '供应商首营', 'VA0001', '1'),
    ('GYS0002', '华南医药有限公司', '批发', '王录入', '赵采购', '否', '部门经理审批', '否', date '2026-02-16', '供应商首营', 'VA0002', '1'),
    ('GYS0003', '白云山制药厂', '生产', '孙录入', '钱采购', '否', '部门经理审批', '否', date '2026-02-17', '供应商首营', 'VA0003', '1');
insert into dw_vender_ass values ('GYS0900', '旧供应商公司', '批发', '王录入', '赵采购', '是', '', '否',
    date '2026-01-10', '供应商首营', 'VA0900', '1', '1', '张经理', timestamp '2026-01-11 11:00:00');
create view dw_vender_ass_v_query as
    select uvenderassid, vendername, vname2, inputman, ywperson, finishflag, nextstep, addedflag, credate,
        asstype, assid, stageid
    from dw_vender_ass where checkflag = '0';

create table zx_bms_su_overbatch_apply(
    applyid varchar primary key,
    batchqty decimal(12, 2),
    jhreason varchar,
    cgreason varchar,
    memo varchar,
    targetrgdate date,
    targetsadate date,
    inputdate date,
    inputmanname varchar,
    applymanname varchar,
    curlv decimal(12, 2),
    needlv decimal(12, 2),
    finishqty decimal(12, 2),
    unitprice decimal(12, 2),
    busidtlqty decimal(12, 2),
    jhyname varchar,
    cgyname varchar,
    goodsname varchar,
    goodstype varchar,
    prodarea varchar,
    goodsopcode varchar,
    goodsunit varchar,
    checkflag varchar default '0',
    checkman varchar,
    checkdate timestamp
);
insert into zx_bms_su_overbatch_apply(applyid, batchqty, jhreason, cgreason, memo, targetrgdate, targetsadate,
        inputdate, inputmanname, applymanname, curlv, needlv, finishqty, unitprice, busidtlqty, jhyname, cgyname,
        goodsname, goodstype, prodarea, goodsopcode, goodsunit) values
    ('OB0001', 500, '旺季备货', '厂家促销', '', date '2026-03-01', date '2026-03-20', date '2026-02-20', '王录入', '赵采购', 120, 600, 0, 12.5, 300, '周计划', '赵采购', '阿莫西林胶囊', '0.25g*24粒', '广东', 'A001', '盒'),
    ('OB0002', 800, '门店订货增加', '一次进货价低', '', date '2026-03-02', date '2026-03-25', date '2026-02-21', '王录入', '赵采购', 80, 900, 0, 18.0, 500, '周计划', '赵采购', '布洛芬缓释胶囊', '0.3g*20粒', '天津', 'B002', '盒'),
    ('OB0003', 300, '流感季', '', '急', date '2026-03-03', date '2026-03-15', date '2026-02-22', '孙录入', '钱采购', 50, 350, 0, 9.8, 200, '吴计划', '钱采购', '板蓝根颗粒', '10g*20袋', '广州', 'C003', '袋');
insert into zx_bms_su_overbatch_apply(applyid, batchqty, jhreason, cgreason, memo, targetrgdate, targetsadate,
        inputdate, inputmanname, applymanname, curlv, needlv, finishqty, unitprice, busidtlqty, jhyname, cgyname,
        goodsname, goodstype, prodarea, goodsopcode, goodsunit, checkflag, checkman, checkdate) values
    ('OB0900', 200, '补货', '', '', date '2026-01-10', date '2026-01-20', date '2026-01-05', '王录入', '赵采购', 10, 210, 200, 5.0, 100, '周计划', '赵采购', '维生素C片', '0.1g*100片', '河北', 'D004', '瓶', '1', '张经理', timestamp '2026-01-06 09:30:00');
create view zx_bms_su_overbatch_apply_v_query as
    select applyid, batchqty, jhreason, cgreason, memo, targetrgdate, targetsadate, inputdate, inputmanname,
        applymanname, curlv, needlv, finishqty, unitprice, busidtlqty, jhyname, cgyname, goodsname, goodstype,
        prodarea, goodsopcode, goodsunit
    from zx_bms_su_overbatch_apply where checkflag = '0';

-- approvalflag: 0 pending, 1 agreed, 2 refused; usestatus 1 = in use. Pending = usestatus 1 and approvalflag 0.
create table zx_bms_tpj_apply(
    applyid varchar primary key,
    customopcode varchar,
    customname varchar,
    deptname varchar,
    pdeptname varchar,
    goodsid varchar,
    goodsopcode varchar,
    goodsname varchar,
    goodstype varchar,
    prodarea varchar,
    costingprice decimal(12, 2),
    applyqty decimal(12, 2),
    applyunitprice decimal(12, 2),
    applymemo varchar,
    validdate date,
    approvalqty decimal(12, 2),
    approvalunitprice decimal(12, 2),
    approvalflag varchar default '0',
    approvalmemo varchar,
    usestatus varchar default '1',
    saqty decimal(12, 2),
    overflag varchar,
    applymanname varchar,
    remqty decimal(12, 2),
    applydate timestamp,
    approvalmanname varchar,
    approvaldate timestamp
);
insert into zx_bms_tpj_apply(applyid, customopcode, customname, deptname, pdeptname, goodsid, goodsopcode, goodsname,
        goodstype, prodarea, costingprice, applyqty, applyunitprice, applymemo, validdate, approvalqty,
        approvalunitprice, approvalmemo, saqty, overflag, applymanname, remqty, applydate, approvalmanname) values
    ('TPJ0001', 'C001', '康乐大药房', '销售一部', '销售中心', 'G001', 'A001', '阿莫西林胶囊', '0.25g*24粒', '广东', 10.5, 200, 11.8, '竞品降价', date '2026-04-30', 0, 0, '', 0, '0', '李业务', 200, timestamp '2026-02-25 10:00:00', ''),
    ('TPJ0002', 'C002', '仁和诊所', '销售二部', '销售中心', 'G002', 'B002', '布洛芬缓释胶囊', '0.3g*20粒', '天津', 15.2, 100, 16.5, '新客户开发', date '2026-04-30', 0, 0, '', 0, '0', '李业务', 100, timestamp '2026-02-26 11:00:00', ''),
    ('TPJ0003', 'C003', '百姓药店', '销售一部', '销售中心', 'G003', 'C003', '板蓝根颗粒', '10g*20袋', '广州', 8.1, 300, 8.9, '批量采购', date '2026-05-31', 0, 0, '', 0, '0', '周业务', 300, timestamp '2026-02-27 09:00:00', '');
insert into zx_bms_tpj_apply(applyid, customopcode, customname, deptname, pdeptname, goodsid, goodsopcode, goodsname,
        goodstype, prodarea, costingprice, applyqty, applyunitprice, applymemo, validdate, approvalqty,
        approvalunitprice, approvalflag, approvalmemo, saqty, overflag, applymanname, remqty, applydate,
        approvalmanname, approvaldate) values
    ('TPJ0900', 'C001', '康乐大药房', '销售一部', '销售中心', 'G004', 'D004', '维生素C片', '0.1g*100片', '河北', 4.0, 50, 4.5, '', date '2026-02-28', 50, 4.5, '1', '同意', 0, '0', '李业务', 50, timestamp '2026-01-10 09:00:00', '张经理', timestamp '2026-01-11 09:00:00');
create view zx_bms_tpj_apply_qry as
    select applyid, customopcode, customname, deptname, pdeptname, goodsopcode, goodsname, goodstype, prodarea,
        costingprice, applyqty, applyunitprice, applymemo, validdate, approvalqty, approvalunitprice, approvalflag,
        approvalmemo, usestatus, saqty, overflag, applymanname, remqty, applydate, approvalmanname, approvaldate,
        goodsid
    from zx_bms_tpj_apply where usestatus = '1' and approvalflag = '0';

insert into phone_module values
    ('FuncCustomapprove', 'P3', '审批', '客户审批', 'com.pelrefen.Activity.func.customapprove.queryActivity', 'firstmanager.png', 300),
    ('FuncProductapprove', 'P3', '审批', '商品审批', 'com.pelrefen.Activity.func.productapprove.queryActivity', 'approve.png', 310),
    ('FuncVenderapprove', 'P3', '审批', '供应商审批', 'com.pelrefen.Activity.func.venderapprove.queryActivity', 'purchase.png', 320),
    ('FuncOverbatchapply', 'P3', '审批', '超批量申请审批', 'com.pelrefen.Activity.func.overbatchapply.queryActivity', 'stock.png', 330),
    ('FuncTpjapplymgr', 'P3', '审批', '特价申请审批', 'com.pelrefen.Activity.func.tpjapplymgr.queryActivity', 'dz.png', 340);
insert into phone_user_module values
    ('admin', 'FuncCustomapprove'), ('admin', 'FuncProductapprove'), ('admin', 'FuncVenderapprove'),
    ('admin', 'FuncOverbatchapply'), ('admin', 'FuncTpjapplymgr');
