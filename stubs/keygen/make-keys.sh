#!/bin/sh
# Makes the stand-in keys again. Run from anywhere:   sh stubs/keygen/make-keys.sh
# Needs gcc, libssl-dev, the openssl CLI and stubs/hafs/init-ha.sh. It replaces stubs/keys/RED1,
# BLUE1 and BLUE2, the stand-in root CA in stubs/keygen/ca/ and
# src/main/resources/sdk-default.properties and sdk-default-test.properties (MANAGE_PIN, UNLOCK,
# CHAIN), all freshly generated (keygen.c says what goes where).
set -eu
root=$(cd "$(dirname "$0")/../.." && pwd)
inith="$root/stubs/hafs/init-ha.sh"
[ -f "$inith" ] || { echo "$0: $inith is missing" >&2; exit 1; }
tmp=$(mktemp -d)
trap 'rm -rf "$tmp"' EXIT

cc -O2 -Wall -o "$tmp/keygen" "$root/stubs/keygen/keygen.c" -lcrypto
"$tmp/keygen" "$tmp/out"
for k in RED1 BLUE1 BLUE2; do
    sh "$inith" "$tmp/out/keys/$k"
done

# check every certificate against the root, with the SM2 ID the SDK (BouncyCastle) uses
for k in RED1 BLUE1 BLUE2; do
    for c in sign enc; do
        openssl x509 -inform der -in "$tmp/out/keys/$k/skf/apps/JITAPPLICATION_SM2/containers/SM2Container/$c.cert.der" \
            -out "$tmp/c.pem"
        openssl verify -CAfile "$tmp/out/ca/ca.cert.pem" -vfyopt distid:1234567812345678 "$tmp/c.pem" >/dev/null
    done
done

mkdir -p "$root/stubs/keys" "$root/src/main/resources"
for k in RED1 BLUE1 BLUE2; do
    rm -rf "$root/stubs/keys/$k"
    cp -R "$tmp/out/keys/$k" "$root/stubs/keys/$k"
done
rm -rf "$root/stubs/keygen/ca"
cp -R "$tmp/out/ca" "$root/stubs/keygen/ca"
cp "$tmp/out/sdk-default.properties" "$root/src/main/resources/sdk-default.properties"
cp "$tmp/out/sdk-default.properties" "$root/src/main/resources/sdk-default-test.properties"
echo "made stubs/keys/RED1, BLUE1, BLUE2, stubs/keygen/ca/ and src/main/resources/sdk-default*.properties"
