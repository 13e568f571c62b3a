-- Stand-in for the back-end server used by runs and tests: office and people data (documents and who
-- has read them, the contacts list, entrustments, reimbursement bills) and the four modules of that area.

-- Documents; pdfpath names the PDF in the stand-in's files folder (the servlet serves it by oddocid).
create table office_document(
    oddocid varchar primary key,
    fwcompany varchar,
    referencenumber varchar,
    summary varchar,
    pdfpath varchar,
    credate timestamp
);
insert into office_document values ('D001', '市药监局', '药监〔2024〕12号', '关于加强冷链药品管理的通知', '/D001.pdf', timestamp '2024-03-04 09:00:00');
insert into office_document values ('D002', '集团办公室', '集办〔2024〕3号', '关于清明节放假安排的通知', '/D002.pdf', timestamp '2024-03-20 10:30:00');
insert into office_document values ('D003', '集团财务部', '集财〔2024〕7号', '关于报销流程调整的说明', '/D003.pdf', timestamp '2024-03-25 15:00:00');

-- One line per reader of a document: readflag 0 unread, 1 read (closed by the reader).
create table office_document_dtl(
    oddtlid varchar primary key,
    oddocid varchar,
    username varchar,
    readflag varchar,
    readdate timestamp
);
insert into office_document_dtl values ('L001', 'D001', 'admin', '0', null);
insert into office_document_dtl values ('L002', 'D002', 'admin', '0', null);
insert into office_document_dtl values ('L003', 'D003', 'admin', '1', timestamp '2024-03-26 08:45:00');
insert into office_document_dtl values ('L004', 'D001', 'sales', '0', null);

-- A reader sees only their own lines: the stand-in matches sessionusername to the signed-in user.
create view office_document_v as
    select d.oddtlid, d.oddocid, o.fwcompany, o.referencenumber, o.summary, o.pdfpath, o.credate,
           d.readflag, d.readdate, d.username sessionusername
    from office_document_dtl d join office_document o on o.oddocid = d.oddocid;

-- Contacts; bms_employeeid is pub_user.employeeid for the users who sign in.
create table bms_personinfo(
    bms_employeeid varchar primary key,
    employeeopcode varchar,
    employeename varchar,
    pinyin varchar,
    deptname varchar,
    mobile varchar,
    phone varchar,
    outemail varchar
);
insert into bms_personinfo values ('E001', '001', '张经理', 'ZHANGJINGLI', '总经办', '13800000001', '020-88880001', 'zhangjl@example.com');
insert into bms_personinfo values ('E002', '002', '李业务', 'LIYEWU', '销售部', '13800000002', '020-88880002', 'liyw@example.com');
insert into bms_personinfo values ('E003', '003', '王会计', 'WANGKUAIJI', '财务部', '13800000003', '020-88880003', 'wangkj@example.com');
insert into bms_personinfo values ('E004', '004', '张小红', 'ZHANGXIAOHONG', '销售部', '13800000004', '020-88880004', 'zhangxh@example.com');

-- Entrustments: chkflag null while pending, 1 agreed, 2 disagreed; chkmanid is who decided.
create table bms_entrusted(
    wbdid varchar primary key,
    credate timestamp,
    employeeid varchar,
    memo varchar,
    reqdate date,
    chkmanid varchar,
    chkflag varchar,
    chkmemo varchar,
    chkdate timestamp
);
create sequence bms_entrusted_seq start with 100;
insert into bms_entrusted values ('WB001', timestamp '2024-03-05 09:10:00', 'E002', '代办客户资质年审资料', date '2024-03-15', null, null, null, null);
insert into bms_entrusted values ('WB002', timestamp '2024-03-06 14:00:00', 'E004', '代收华东区三月回款', date '2024-03-31', null, null, null, null);
insert into bms_entrusted values ('WB003', timestamp '2024-03-01 08:30:00', 'E003', '代交季度税务报表', date '2024-03-10', 'E001', '1', '同意', timestamp '2024-03-02 10:00:00');

-- The pending entrustments.
create view phoneentrustedapprovequery3g as
    select w.wbdid, w.credate, w.memo, w.reqdate, w.employeeid, p.employeename, p.deptname,
           coalesce(c.employeename, '') chkmanname
    from bms_entrusted w
    left join bms_personinfo p on p.bms_employeeid = w.employeeid
    left join bms_personinfo c on c.bms_employeeid = w.chkmanid
    where w.chkflag is null;

-- Reimbursement bills: flag null while pending, else the decision sent (1 agreed, 10 disagreed).
create table bx_bill(
    bill_id varchar primary key,
    bill_no varchar,
    bill_type_name varchar,
    user_name varchar,
    department_name varchar,
    sum_amount decimal(12, 2),
    remark varchar,
    project_name varchar,
    create_date date,
    approve_flow_id varchar,
    flag varchar,
    approve_memo varchar,
    approver varchar,
    approve_date timestamp
);
insert into bx_bill values ('B001', 'BX2024030001', '差旅费', '李业务', '销售部', 1280.50, '广州-上海拜访客户', '华东市场开拓', date '2024-03-08', 'AF001', null, null, null, null);
insert into bx_bill values ('B002', 'BX2024030002', '招待费', '张小红', '销售部', 650.00, '客户答谢午餐', '重点客户维护', date '2024-03-12', 'AF002', null, null, null, null);
insert into bx_bill values ('B003', 'BX2024030003', '办公费', '王会计', '财务部', 210.00, '打印耗材', '日常办公', date '2024-03-01', 'AF003', '1', '同意!', 'admin', timestamp '2024-03-02 09:00:00');

insert into phone_module values ('FuncOfficedocumentqry', 'P6', '办公', '公文查询',
    'com.pelrefen.Activity.func.officedocumentqry.queryActivity', 'document.png', 600);
insert into phone_module values ('FuncPersoninfo', 'P6', '办公', '通讯录',
    'com.pelrefen.Activity.func.personinfo.queryActivity', 'contacts.png', 610);
insert into phone_module values ('FuncPhoneentrustedapprove', 'P6', '办公', '委办审批',
    'com.pelrefen.Activity.func.entrustedapprove.queryActivity', 'entrusted.png', 620);
insert into phone_module values ('FuncPhonereimbursementmgr', 'P6', '办公', '报销审批',
    'com.pelrefen.Activity.func.reimbursementmgr.queryActivity', 'reimburse.png', 630);
insert into phone_user_module values ('admin', 'FuncOfficedocumentqry');
insert into phone_user_module values ('admin', 'FuncPersoninfo');
insert into phone_user_module values ('admin', 'FuncPhoneentrustedapprove');
insert into phone_user_module values ('admin', 'FuncPhonereimbursementmgr');
