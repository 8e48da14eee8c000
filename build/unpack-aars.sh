#!/usr/bin/env bash
# Unpacks each AAR that copy-dependencies left in $1 and explodes its classes.jar: the support
# library into the main classes ($2), Robolectric's own test AARs into the test classes ($3).
# aapt creates neither of its output folders ($4, $5), so they are made here too.
set -euo pipefail
aars=$1 classes=$2 testclasses=$3
mkdir -p "$classes" "$testclasses" "$4" "$5"
for aar in "$aars"/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir"
    unzip -q -o "$aar" -d "$dir"
    case $(basename "$dir") in
        androidx.*) dest=$testclasses ;;
        *) dest=$classes ;;
    esac
    if [ -f "$dir/classes.jar" ]; then
        unzip -q -o "$dir/classes.jar" -d "$dest" -x 'META-INF/*'
    fi
done
