CREATE TABLE IF NOT EXISTS t_kf_instance (
    FID bigint PRIMARY KEY,
    FNUMBER varchar(50) NOT NULL,
    FGROUPID varchar(36),
    FDATA text,
    FISV varchar(50),
    FVERSION varchar(50),
    FAPPID varchar(36),
    FENABLED char(1) DEFAULT '0',
    FCREATORID bigint,
    FCREATEDATE timestamp,
    FMODIFIERID bigint,
    FMODIFYDATE timestamp,
    FNAME varchar(255),
    FDESC varchar(510),
    CONSTRAINT uk_kf_instance_number UNIQUE (FNUMBER)
);
CREATE TABLE IF NOT EXISTS t_kf_instance_l (
    FPKID varchar(36) PRIMARY KEY,
    FID bigint NOT NULL,
    FLOCALEID varchar(10) NOT NULL,
    FNAME varchar(255),
    FDESC varchar(510),
    FDATA text
);
CREATE TABLE IF NOT EXISTS t_kf_cusparamtype_ref (
    FID bigint PRIMARY KEY,
    FCPTNUMBER varchar(50),
    FINSNUMBER varchar(50)
);
CREATE TABLE IF NOT EXISTS t_kf_reference (
    FID bigint PRIMARY KEY,
    FKFID bigint,
    FRESOURCEID varchar(36)
);
CREATE TABLE IF NOT EXISTS t_kf_cusparamtype (
    FID bigint PRIMARY KEY,
    FNUMBER varchar(50),
    FNAME varchar(255),
    FSTATUS char(1) DEFAULT 'A',
    FENABLE char(1) DEFAULT '1',
    FRESERVED char(1) DEFAULT '0',
    FAPPID varchar(36)
);
CREATE TABLE IF NOT EXISTS t_kf_cusparamtype_e (
    FENTRYID bigint PRIMARY KEY,
    FID bigint NOT NULL,
    FSEQ int,
    FPARAMNUMBER varchar(50),
    FPARAMNAME varchar(255),
    FVALUETYPE varchar(50),
    FPARAMDESC varchar(255)
);
