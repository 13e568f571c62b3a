-- Stand-in for the back-end server used by runs and tests: core data loaded first (users, phone modules
-- and who may use them, summary fields per grid, app version). Other files add modules, links and grid_sums rows.

create table pub_user(
    username varchar primary key,
    password varchar,
    employeeid varchar,
    employeename varchar,
    opcode varchar,
    deptname varchar,
    sessioncustomid varchar,
    account_type varchar
);
insert into pub_user values ('admin', 'admin123', 'E001', '张经理', '001', '总经办', '', '1');
insert into pub_user values ('sales', 'sales123', 'E002', '李业务', '002', '销售部', 'C001', '0');

create table phone_module(
    module_id varchar primary key,
    pmodule_id varchar,
    pmodulename varchar,
    appname varchar,
    mainclassname varchar,
    icon varchar,
    sortno int
);
insert into phone_module values ('FuncFeedback', 'P9', '其他', '意见反馈',
    'com.pelrefen.Activity.func.feedback.FeedbackActivity', 'module.png', 900);

create table phone_user_module(
    username varchar,
    module_id varchar,
    primary key(username, module_id)
);
insert into phone_user_module values ('admin', 'FuncFeedback');
insert into phone_user_module values ('sales', 'FuncFeedback');

-- Sum fields of a grid when the client sends sumfieldnames empty (comma-separated column names).
create table grid_sums(
    datasource varchar primary key,
    fields varchar
);

create table app_version(
    platform varchar primary key,
    versioncode int,
    versionname varchar,
    memo varchar
);
insert into app_version values ('android', 2, '1.1', '修正若干问题');
