#!/bin/sh
# Usage: init-ha.sh <keydir>
# Creates the HA part of one stand-in key folder as issued (layout: top of stubs/hafs/hafs.c):
# <keydir>/ha/state only (the tree folder is made by the first Format), with the HA not formatted,
# the HA PIN the literal string <HAFS_PIN> (UKeyAppEnum.HAFS_PIN), the full retry counter (10) and
# the default capacity (64 MiB). An existing ha/ part is replaced. <keydir>/skf/ is not touched.
set -eu
if [ $# -ne 1 ]; then
    echo "usage: $0 <keydir>" >&2
    exit 2
fi
key=$1
if [ ! -d "$key" ]; then
    echo "$0: no such key folder: $key" >&2
    exit 1
fi
rm -rf "$key/ha"
mkdir "$key/ha"
cat > "$key/ha/state" <<'STATE'
# HA state of a stand-in key (layout: stubs/hafs/hafs.c)
formatted=0
retries=10
capacity=67108864
pin=<HAFS_PIN>
STATE
