#!/bin/sh
# Makes the stand-in PKI (EC P-256): prod root 1 and subordinate 3, test ("СТЕНДОВЫЙ") root 5 and
# subordinate 7 (certificates to src/main/assets), their CRLs 2/4/6/8, the token's TSOK certificate,
# the TLS certificates of the stand-in servers and a trust store of the roots. Keys (*.key, PEM) are kept when present; a run makes fresh certificates and
# CRLs, valid for 30 years. Key stores (PKCS12) have the password changeit, servers' the alias server.
set -e
cd "$(dirname "$0")"
ASSETS=../../src/main/assets
W=$(mktemp -d)
trap 'rm -rf "$W"' EXIT
DAYS=10950
PASS=changeit

cat > "$W/ca.cnf" <<'CNF'
[ req ]
distinguished_name = dn
string_mask = utf8only
utf8 = yes
[ dn ]
[ ca ]
default_ca = this_ca
[ this_ca ]
dir = $ENV::CADIR
database = $dir/index.txt
new_certs_dir = $dir
rand_serial = yes
crlnumber = $dir/crlnumber
default_md = sha256
default_crl_days = 10950
policy = any_dn
unique_subject = no
email_in_dn = no
[ any_dn ]
countryName = optional
[ root ]
basicConstraints = critical, CA:true
keyUsage = critical, keyCertSign, cRLSign
subjectKeyIdentifier = hash
[ sub ]
basicConstraints = critical, CA:true, pathlen:0
keyUsage = critical, keyCertSign, cRLSign
subjectKeyIdentifier = hash
authorityKeyIdentifier = keyid
[ tls ]
basicConstraints = CA:false
keyUsage = critical, digitalSignature
extendedKeyUsage = serverAuth
subjectKeyIdentifier = hash
authorityKeyIdentifier = keyid
subjectAltName = $ENV::SAN
[ tsok ]
basicConstraints = CA:false
keyUsage = critical, digitalSignature, nonRepudiation
subjectKeyIdentifier = hash
authorityKeyIdentifier = keyid
1.3.6.1.4.1.12656.106.201.4 = ASN1:UTF8String:2800000001
1.3.6.1.4.1.12656.106.201.8 = ASN1:UTF8String:193345482
1.3.6.1.4.1.12656.106.201.9 = ASN1:BMPSTRING:193345482
CNF
export SAN=DNS:unused CADIR="$W"

key() { [ -f "$1" ] || openssl genpkey -algorithm EC -pkeyopt ec_paramgen_curve:P-256 -out "$1"; }

# root NAME KEY SUBJECT: a self-signed CA with its own database
root() {
    mkdir -p "$W/$1"; : > "$W/$1/index.txt"; echo 01 > "$W/$1/crlnumber"
    openssl req -config "$W/ca.cnf" -new -x509 -utf8 -key "$2" -subj "$3" -days $DAYS -sha256 \
        -extensions root -out "$W/$1/ca.pem"
}

# issue CA NAME KEY SUBJECT EXTENSIONS: NAME.pem signed by CA
issue() {
    openssl req -config "$W/ca.cnf" -new -utf8 -key "$3" -subj "$4" -out "$W/$2.csr"
    CADIR="$W/$1" openssl ca -config "$W/ca.cnf" -batch -utf8 -preserveDN -notext -cert "$W/$1/ca.pem" \
        -keyfile "$W/$1.key" -extensions "$5" -days $DAYS \
        -in "$W/$2.csr" -out "$W/$2.pem"
}

crl() {
    CADIR="$W/$1" openssl ca -config "$W/ca.cnf" -gencrl -cert "$W/$1/ca.pem" -keyfile "$W/$1.key" -out "$W/$1.crl"
    openssl crl -in "$W/$1.crl" -outform DER -out "$2"
}

der() { openssl x509 -in "$W/$1.pem" -outform DER -out "$2"; }

for k in ca1 ca3 ca5 ca7 tsok fiscal-server vendor-server; do key $k.key; done
for k in ca1 ca3 ca5 ca7; do cp $k.key "$W/$k.key"; done

root ca1 ca1.key "/C=BY/O=Стенд-УЦ/CN=Корневой УЦ"
issue ca1 ca3 ca3.key "/C=BY/O=Стенд-УЦ/CN=Подчинённый УЦ" sub
mkdir -p "$W/ca3"; : > "$W/ca3/index.txt"; echo 01 > "$W/ca3/crlnumber"; cp "$W/ca3.pem" "$W/ca3/ca.pem"
root ca5 ca5.key "/C=BY/O=Стенд-УЦ/CN=СТЕНДОВЫЙ корневой УЦ"
issue ca5 ca7 ca7.key "/C=BY/O=Стенд-УЦ/CN=СТЕНДОВЫЙ подчинённый УЦ" sub
mkdir -p "$W/ca7"; : > "$W/ca7/index.txt"; echo 01 > "$W/ca7/crlnumber"; cp "$W/ca7.pem" "$W/ca7/ca.pem"

# the token's TSOK certificate, and a second one under the same key that 8.crl revokes
TSOK="/C=BY/O=ООО Стенд/street=ул. Тестовая 1/CN=100000001"
issue ca7 tsok tsok.key "$TSOK" tsok
issue ca7 tsok-revoked tsok.key "$TSOK" tsok
CADIR="$W/ca7" openssl ca -config "$W/ca.cnf" -revoke "$W/tsok-revoked.pem" -crl_reason keyCompromise \
    -cert "$W/ca7/ca.pem" -keyfile "$W/ca7.key"

# TLS server certificates under the test subordinate CA
SAN="DNS:sb-dev.fiscal.example,DNS:isb.fiscal.example,DNS:sb.fiscal.example" \
    issue ca7 fiscal-server fiscal-server.key "/C=BY/O=Стенд/CN=sb-dev.fiscal.example" tls
SAN="DNS:crl.vendor.example,DNS:firmware-updates.example" \
    issue ca7 vendor-server vendor-server.key "/C=BY/O=Стенд/CN=crl.vendor.example" tls

crl ca1 2.crl; crl ca3 4.crl; crl ca5 6.crl; crl ca7 8.crl
der ca1/ca $ASSETS/1.cer; der ca3 $ASSETS/3.cer; der ca5/ca $ASSETS/5.cer; der ca7 $ASSETS/7.cer
der tsok tsok.cer; der tsok-revoked tsok-revoked.cer
der fiscal-server fiscal-server.cer; der vendor-server vendor-server.cer

# server key stores (key, certificate and the subordinate CA) and the trust store of the roots
for s in fiscal-server vendor-server; do
    cat "$W/$s.pem" "$W/ca7.pem" > "$W/$s.chain"
    openssl pkcs12 -export -name server -inkey $s.key -in "$W/$s.chain" -passout pass:$PASS -out $s.p12
done
rm -f truststore.p12
keytool -importcert -noprompt -storetype PKCS12 -keystore truststore.p12 -storepass $PASS -alias prod-root -file $ASSETS/1.cer
keytool -importcert -noprompt -storetype PKCS12 -keystore truststore.p12 -storepass $PASS -alias test-root -file $ASSETS/5.cer
