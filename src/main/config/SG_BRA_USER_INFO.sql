-- Registered users' certificates, read by secu.lib.CertInfo.isValidNafis through the "ora" pool
-- of secu.dbaccess.DBAccessMgr:
--   SELECT SIGN_CERT FROM SG_BRA_USER_INFO WHERE DN = ? AND (PROC_STAT LIKE 'UR%' OR PROC_STAT LIKE 'UA%')
-- DN: the subject DN as the certificate gives it (lowercase names, RFC 2253 order: cn=..,ou=..,o=..,c=..).
-- SIGN_CERT: the DER sign certificate in Base64, lines of 64 characters each ending in a newline.
-- PROC_STAT: processing state; the check accepts states starting with UR or UA.
CREATE TABLE IF NOT EXISTS SG_BRA_USER_INFO (
	DN        VARCHAR(512) NOT NULL,
	SIGN_CERT TEXT,
	PROC_STAT VARCHAR(10)  NOT NULL
);
CREATE INDEX IF NOT EXISTS SG_BRA_USER_INFO_DN ON SG_BRA_USER_INFO (DN);
