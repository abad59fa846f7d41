-- Stand-in for the host platform: its tables and the data the screens read, seeded once.
CREATE SEQUENCE IF NOT EXISTS t_host_id START 100001;
CREATE TABLE IF NOT EXISTS t_meta_bizcloud (
    FID varchar(36) PRIMARY KEY,
    FNUMBER varchar(50),
    FNAME varchar(255),
    FSEQ int
);
CREATE TABLE IF NOT EXISTS t_meta_bizapp (
    FID varchar(36) PRIMARY KEY,
    FNUMBER varchar(50),
    FNAME varchar(255),
    FBIZCLOUDID varchar(36),
    FSEQ int
);
CREATE TABLE IF NOT EXISTS t_devp_firstlogin (
    FID varchar(36) PRIMARY KEY,
    FUSERID bigint,
    FPAGEID varchar(100),
    FISFIRSTLOGIN char(1)
);
CREATE TABLE IF NOT EXISTS t_meta_formmeta (
    FID varchar(36) PRIMARY KEY,
    FNUMBER varchar(100),
    FNAME varchar(255),
    FMODELTYPE varchar(50)
);
INSERT INTO t_meta_formmeta (FID, FNUMBER, FNAME, FMODELTYPE) VALUES
    ('demo_salesorder_id', 'demo_salesorder', '演示订单', 'BillFormModel'),
    ('demo_customer_id', 'demo_customer', '客户', 'BaseFormModel') ON CONFLICT DO NOTHING;
CREATE TABLE IF NOT EXISTS t_demo_customer (
    FID bigint PRIMARY KEY,
    FNUMBER varchar(50),
    FNAME varchar(255)
);
INSERT INTO t_demo_customer (FID, FNUMBER, FNAME) VALUES (1001, 'C001', '华东客户'), (1002, 'C002', '华南客户') ON CONFLICT DO NOTHING;
INSERT INTO t_meta_bizcloud (FID, FNUMBER, FNAME, FSEQ) VALUES ('cloud1', 'democloud', '演示云', 1) ON CONFLICT DO NOTHING;
INSERT INTO t_meta_bizapp (FID, FNUMBER, FNAME, FBIZCLOUDID, FSEQ) VALUES
    ('app1', 'demoapp', '演示应用', 'cloud1', 1),
    ('app2', 'salesapp', '销售应用', 'cloud1', 2) ON CONFLICT DO NOTHING;
