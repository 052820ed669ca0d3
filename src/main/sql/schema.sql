-- Schema of the web administration's database (MariaDB).
-- Column order matters where the code reads by position: catrustdom starts with idca,
-- polparam is idvp, version, paramid, paramvalue, and trustdom starts with idtrustdom.

DROP PROCEDURE IF EXISTS getListCRLFromCA;
DROP PROCEDURE IF EXISTS listRevoline;
DROP TABLE IF EXISTS admusr, ca, capath, policy, valdom, crl, requestcrl, revoline,
  pcparam, vpcacp, trustdom, catrustdom, vptrustdom, validationpolicy, polparam,
  extkeyusage, validpath;

CREATE TABLE admusr (
  iduser VARCHAR(64) NOT NULL PRIMARY KEY,
  passwd VARCHAR(64),
  name VARCHAR(128) DEFAULT '',
  firstname VARCHAR(128),
  state VARCHAR(1) DEFAULT 'A',
  role VARCHAR(32) DEFAULT '',
  dn VARCHAR(512),
  email VARCHAR(256),
  receivesemails VARCHAR(1)
);

CREATE TABLE valdom (
  iddom INT NOT NULL PRIMARY KEY,
  lib VARCHAR(256)
);

CREATE TABLE policy (
  idpol INT NOT NULL PRIMARY KEY,
  iddom INT,
  lib VARCHAR(256),
  pkix VARCHAR(1),
  validity INT,
  pollinterval INT
);

CREATE TABLE ca (
  idca INT NOT NULL PRIMARY KEY,
  dn VARCHAR(512) NOT NULL,
  status VARCHAR(1),
  idpol INT,
  trustable VARCHAR(1),
  larlastupdate DATETIME,
  larstatus VARCHAR(1),
  begindate DATETIME,
  enddate DATETIME,
  root VARCHAR(1),
  dftcertoidpc VARCHAR(128),
  iscrlpublisher VARCHAR(1),
  hascrlpublisher INT,
  oidpc VARCHAR(128),
  cacomment VARCHAR(512),
  certificate BLOB
);

CREATE TABLE capath (
  subject INT NOT NULL,
  issuer INT NOT NULL,
  PRIMARY KEY (subject, issuer)
);

CREATE TABLE crl (
  idcrl INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  idcrlissuer INT NOT NULL,
  url VARCHAR(512),
  version VARCHAR(8),
  subject VARCHAR(512),
  type VARCHAR(8),
  thisupdate DATETIME,
  nextupdate DATETIME,
  nextpoll DATETIME,
  valnext INT
);

CREATE TABLE requestcrl (
  idrequest INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  idcrl INT NOT NULL,
  requestdate DATETIME,
  processdate DATETIME,
  status VARCHAR(1)
);

-- Model of the per-CA partition tables revoline_<idca>.
CREATE TABLE revoline (
  idcrl INT NOT NULL,
  certnum VARCHAR(128) NOT NULL,
  revodate DATETIME,
  reason INT
);

CREATE TABLE pcparam (
  oidpc VARCHAR(128) NOT NULL PRIMARY KEY,
  categorie VARCHAR(64),
  type VARCHAR(64),
  service VARCHAR(64),
  niveau INT,
  modifdate DATETIME,
  modifuserid VARCHAR(64),
  modifcomment VARCHAR(512)
);

CREATE TABLE vpcacp (
  oidpc VARCHAR(128) NOT NULL,
  idca INT NOT NULL,
  idvp VARCHAR(128) NOT NULL,
  isvalid VARCHAR(1),
  PRIMARY KEY (oidpc, idca, idvp)
);

CREATE TABLE trustdom (
  idtrustdom VARCHAR(128) NOT NULL PRIMARY KEY,
  name VARCHAR(256)
);

CREATE TABLE catrustdom (
  idca INT NOT NULL,
  idtrustdom VARCHAR(128) NOT NULL,
  PRIMARY KEY (idca, idtrustdom)
);

CREATE TABLE vptrustdom (
  idtrustdom VARCHAR(128) NOT NULL,
  idvp VARCHAR(128) NOT NULL,
  isdefault VARCHAR(1),
  PRIMARY KEY (idtrustdom, idvp)
);

CREATE TABLE validationpolicy (
  idvp VARCHAR(128) NOT NULL,
  version INT NOT NULL,
  name VARCHAR(256),
  isvalid VARCHAR(1),
  isactive VARCHAR(1),
  vercer VARCHAR(1),
  valrev VARCHAR(1),
  vercac VARCHAR(1),
  sigrep VARCHAR(1),
  creationdate DATETIME,
  creationuserid VARCHAR(64),
  creationcomment VARCHAR(512),
  validationdate DATETIME,
  validationuserid VARCHAR(64),
  validationcomment VARCHAR(512),
  PRIMARY KEY (idvp, version)
);

CREATE TABLE polparam (
  idvp VARCHAR(128) NOT NULL,
  version INT NOT NULL,
  paramid INT NOT NULL,
  paramvalue VARCHAR(1024)
);

CREATE TABLE extkeyusage (
  oid VARCHAR(128) NOT NULL PRIMARY KEY,
  name VARCHAR(256)
);

CREATE TABLE validpath (
  idvp VARCHAR(128) NOT NULL,
  version INT NOT NULL,
  idtrustdom VARCHAR(128) NOT NULL,
  idca INT NOT NULL
);

-- Administrators' actions (XsqlRequest.insertLog, listLog).
DROP TABLE IF EXISTS log;
CREATE TABLE log (
  iduser VARCHAR(64),
  lib VARCHAR(512),
  logdate DATETIME
);

DELIMITER //
CREATE PROCEDURE getListCRLFromCA(IN p_idca INT)
BEGIN
  SELECT idcrl, idcrlissuer, url, version, subject, type, thisupdate, nextupdate, nextpoll
    FROM crl WHERE idcrlissuer = p_idca;
END //

-- One CRL's lines, from the partition table revoline_<idca> of the CA it covers (listRevoline.xsql):
-- the CA its crlindirect row names for an indirect CRL, else the crl row's integer idcrlissuer.
CREATE PROCEDURE listRevoline(IN p_idcrl VARCHAR(64))
BEGIN
  DECLARE v_idca INT;
  SELECT COALESCE(i.idca, c.idcrlissuer) INTO v_idca
    FROM crl c LEFT JOIN crlindirect i ON i.idcrl = c.idcrl WHERE c.idcrl = p_idcrl;
  IF v_idca IS NULL THEN
    SELECT idcrl, certnum, revodate, reason FROM revoline WHERE 1 = 0;
  ELSE
    SET @revoline_sql = CONCAT('SELECT idcrl, certnum, revodate, reason FROM revoline_', v_idca,
      ' WHERE idcrl = ? ORDER BY certnum');
    SET @revoline_idcrl = p_idcrl;
    PREPARE revoline_stmt FROM @revoline_sql;
    EXECUTE revoline_stmt USING @revoline_idcrl;
    DEALLOCATE PREPARE revoline_stmt;
  END IF;
END //
DELIMITER ;

-- Indirect CRLs: a CRL issued by idcrlissuer that covers the CA idca.
DROP TABLE IF EXISTS crlindirect;
CREATE TABLE crlindirect (
  idcrl INT NOT NULL PRIMARY KEY,
  idca INT NOT NULL,
  idcrlissuer INT NOT NULL
);
