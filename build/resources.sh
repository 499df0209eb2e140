#!/usr/bin/env bash
# Build step (Maven's generate-resources phase): pins the resources to R.java's ids,
# makes the asset databases from their SQL text, packs the resources with aapt, and
# writes the test_config.properties through which Robolectric loads them.
set -euo pipefail
cd "$(dirname "$0")/.."
T="${1:-$PWD/target}/android"
rm -rf "$T"
mkdir -p "$T/res" "$T/assets" "$T/test-config/com/android/tools"
cp -r src/main/res/. "$T/res/"
java build/PublicXml.java src/main/java/com/alritia/solareb/R.java src/main/res "$T/res"
if [ -d src/main/assets ]; then cp -r src/main/assets/. "$T/assets/"; fi
for sql in src/main/db/*.sql; do
  [ -e "$sql" ] || continue
  sqlite3 "$T/assets/$(basename "${sql%.sql}").db" < "$sql"
done
aapt package -f -M src/main/AndroidManifest.xml -S "$T/res" -A "$T/assets" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$T/resources.ap_"
cat > "$T/test-config/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$T/assets
android_resource_apk=$T/resources.ap_
android_custom_package=com.alritia.solareb
PROPS
