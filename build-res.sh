#!/bin/bash
# Called by Maven (exec-maven-plugin, phase generate-sources) after
# maven-dependency-plugin copied every AAR (transitive, all scopes) to target/aars.
# 1) unzip each AAR, put its classes.jar (+ libs/*.jar) classes into target/classes
# 2) build assets (incl. a sqlite db from src/main/sql/*.sql)
# 3) aapt: R.java for app + every AAR package, and a resource APK with assets
# 4) write com/android/tools/test_config.properties for Robolectric
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target
FRAMEWORK=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
rm -rf "$T/aar-x" "$T/generated-sources/r" "$T/merged-assets"
mkdir -p "$T/aar-x" "$T/classes" "$T/generated-sources/r" "$T/merged-assets" "$T/test-classes/com/android/tools"

RES_ARGS=(-S src/main/res)
PKGS=()
for aar in "$T"/aars/*.aar; do
  d="$T/aar-x/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$T/classes"
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$T/classes"; done
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && RES_ARGS+=(-S "$d/res")
  [ -d "$d/assets" ] && cp -r "$d/assets/." "$T/merged-assets/"
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && PKGS+=("$p")
done
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)

cp -r src/main/assets/. "$T/merged-assets/"
for sql in src/main/sql/*.sql; do
  [ -f "$sql" ] || continue
  db="$T/merged-assets/$(basename "$sql" .sql).db"; rm -f "$db"; sqlite3 "$db" < "$sql"
done

aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml "${RES_ARGS[@]}" -A "$T/merged-assets" \
  -I "$FRAMEWORK" --extra-packages "$EXTRA" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.ixrivo.septainstant
PROPS
echo "build-res.sh: ${#PKGS[@]} AARs, R packages: com.ixrivo.septainstant:$EXTRA"
