#!/bin/sh
# Installs the stand-ins for the external programs the code runs by absolute path (run as root):
#   stubs/bin/SG_GCC_VrfCert, SG_GCC_VRFMD, SG_GCC_VrfP7, SG_GCC_VrfSign -> /app/secu/GCC_LIB/BIN/
#   stubs/bin/PS_SKTsaTime                                               -> /usr/bin/
# and makes the stand-ins' own CA in /app/secu/GCC_LIB/CA (ca.pem; ca.key, readable, so that tests
# can issue certificates it trusts) when it is missing or expired.
set -e
src=$(cd "$(dirname "$0")/bin" && pwd)
gcc=/app/secu/GCC_LIB
mkdir -p "$gcc/BIN" "$gcc/CA"
for p in SG_GCC_VrfCert SG_GCC_VRFMD SG_GCC_VrfP7 SG_GCC_VrfSign; do
	install -m 755 "$src/$p" "$gcc/BIN/$p"
done
install -m 755 "$src/PS_SKTsaTime" /usr/bin/PS_SKTsaTime
if ! /usr/bin/openssl x509 -in "$gcc/CA/ca.pem" -noout -checkend 86400 >/dev/null 2>&1; then
	/usr/bin/openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/C=KR/O=GCC stand-in/CN=GCC stand-in CA" \
		-keyout "$gcc/CA/ca.key" -out "$gcc/CA/ca.pem" 2>/dev/null
	chmod 644 "$gcc/CA/ca.key" "$gcc/CA/ca.pem"
fi
echo "stand-ins installed; CA: $gcc/CA/ca.pem"
