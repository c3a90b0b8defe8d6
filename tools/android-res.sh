#!/usr/bin/env bash
# Runs in generate-sources, after maven-dependency-plugin copied the AARs to target/aar/{main,test}.
#  1. unpacks every AAR: classes.jar (+ libs/*.jar) into target/classes (main) or target/test-classes
#     (test-only AARs), res/ + AndroidManifest.xml + R.txt into target/aar/<scope>/<name>/
#  2. writes the manifest Robolectric uses: src/main/AndroidManifest.xml plus the <application>
#     entries of the test-only AARs (ui-test-manifest's ComponentActivity for createComposeRule())
#  3. links app + AAR resources with Debian's aapt (v1) into target/resources.ap_ and compiles an R
#     class (non-final ids) for every library package that has resources into target/classes
#  4. checks the ids of the hand-written src/main/java/<pkg>/R.java against the linked ones
#     (src/main/res/values/public.xml pins them) and drops aapt's duplicate app R
#  5. writes com/android/tools/test_config.properties for Robolectric into target/test-classes
# Needs: apt-get install -y aapt android-framework-res unzip
set -euo pipefail
export LC_ALL=C
T=target
MANIFEST=src/main/AndroidManifest.xml
LINK=/usr/share/android-framework-res/framework-res.apk   # Debian's, API 29: aapt v1 can't read android-all's
GEN=$T/generated-sources/r
MERGED=$T/merged-manifest/AndroidManifest.xml
for tool in aapt unzip javac; do
  command -v $tool >/dev/null || { echo "android-res.sh: $tool missing (apt-get install -y aapt android-framework-res unzip)" >&2; exit 1; }
done

# 1. AARs
unpack() {  # $1 = folder of .aar files, $2 = class output folder
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    x="${aar%.aar}"; rm -rf "$x"; mkdir -p "$x"
    unzip -q -o "$aar" classes.jar 'libs/*.jar' 'res/*' AndroidManifest.xml R.txt -d "$x" 2>/dev/null || true
    # aapt v1 predates aapt2's <id name="..."/> shorthand
    # Debian's framework-res.apk is API 29: drop resource folders for newer APIs
    rm -rf "$x"/res/*-v3[0-9]* "$x"/res/*-v[4-9][0-9]*
    [ -d "$x/res" ] && grep -rlZ 'android:lStar' "$x/res" | xargs -0 -r sed -i '/android:lStar/d' || true
    if [ -d "$x/res" ]; then
      grep -rlZ '<id name=' "$x/res" | xargs -0 -r sed -i 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' || true
    fi
    for j in "$x"/classes.jar "$x"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -q -o "$j" -d "$2"; fi
    done
  done
}
unpack $T/aar/main $T/classes
unpack $T/aar/test $T/test-classes

pkg_of() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -1; }
app_pkg=$(pkg_of "$MANIFEST")
res_args=()
[ -d src/main/res ] && res_args+=(-S src/main/res)   # first -S wins over the AARs' resources
libs=()
for d in $T/aar/main/*/ $T/aar/test/*/; do
  d=${d%/}
  [ -d "$d/res" ] && res_args+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then libs+=("$(pkg_of "$d/AndroidManifest.xml")"); fi   # has resources: needs an R
done
extra=$(printf '%s\n' "${libs[@]}" | grep -vx "$app_pkg" | sort -u | paste -sd: -)

# 2. manifest
mkdir -p "$(dirname "$MERGED")"
for m in $T/aar/test/*/AndroidManifest.xml; do
  if grep -q '</application>' "$m"; then sed -n '/<application/,/<\/application>/p' "$m" | sed '1d;$d'; fi
done > $T/merged-manifest/test-components.xml
awk -v f=$T/merged-manifest/test-components.xml '/<\/application>/ { while ((getline l < f) > 0) print l } { print }' \
  "$MANIFEST" > "$MERGED"

# 3. link (aapt's copy of the manifest drops the attributes newer than API 29; Robolectric reads the whole one)
rm -rf "$GEN"; mkdir -p "$GEN"
mkdir -p $T/merged-manifest/aapt; sed '/android:dataExtractionRules/d' "$MERGED" > $T/merged-manifest/aapt/AndroidManifest.xml
aapt package -f -m --auto-add-overlay --non-constant-id -M $T/merged-manifest/aapt/AndroidManifest.xml -I "$LINK" "${res_args[@]}" \
  --extra-packages "$extra" -J "$GEN" -F $T/resources.ap_

# 4. the app's own R is hand-written: check it, don't generate a second one
app_r=${app_pkg//.//}/R.java
if [ -f "src/main/java/$app_r" ]; then
  ids() {  # "class.field decimal-id" per field of an R.java
    awk '/class [A-Za-z_]+/ { match($0, /class [A-Za-z_]+/); c = substr($0, RSTART + 6, RLENGTH - 6) }
         /int [A-Za-z0-9_]+ *= *[0-9a-fA-Fx]+ *;/ { sub(/.*int /, ""); gsub(/[ ;]/, ""); split($0, kv, "="); print c "." kv[1], kv[2] }' "$1" |
      while read -r k v; do echo "$k $((v))"; done | sort
  }
  join -a1 <(ids "src/main/java/$app_r") <(ids "$GEN/$app_r") > $T/r-ids.txt
  awk 'NF == 2 { print "android-res.sh: warning: R." $1 " has no resource" }' $T/r-ids.txt >&2
  if awk 'NF == 3 && $2 != $3 { bad = 1; printf "R.%s: hand-written %#x, linked %#x\n", $1, $2, $3 } END { exit !bad }' \
       $T/r-ids.txt >&2; then
    echo "android-res.sh: resource ids differ from src/main/java/$app_r: pin them in src/main/res/values/public.xml" >&2
    exit 1
  fi
  rm -f "$GEN/$app_r"
fi
find "$GEN" -name R.java > $T/r-sources.txt
javac -nowarn -d $T/classes @$T/r-sources.txt

# 5. Robolectric
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/$MERGED
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=$app_pkg
PROPS
