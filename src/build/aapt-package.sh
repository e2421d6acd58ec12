#!/usr/bin/env bash
# Compile app + AAR resources with aapt (v1) into resources.ap_ and R.java,
# and write Robolectric's com/android/tools/test_config.properties.
# args: <basedir> <build dir> <framework-res.apk>
set -euo pipefail
base=$1; target=$2; fwres=$3
aars=$target/aars
manifest=$base/src/main/AndroidManifest.xml
gen=$target/generated-sources/r
cfgdir=$target/generated-test-resources/robolectric/com/android/tools
apk=$target/resources.ap_
classes=$target/classes
mkdir -p "$gen" "$cfgdir" "$classes"

# unpack each AAR (copied by maven-dependency-plugin) into aars/<file name>/,
# and its classes.jar (+ libs/*.jar) into target/classes
rm -rf "$aars"; mkdir -p "$aars"
for a in "$target"/aar-files/*.aar; do
  [ -e "$a" ] || continue
  d=$aars/$(basename "$a" .aar)
  mkdir -p "$d"
  (cd "$d" && jar xf "$a")
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && (cd "$classes" && jar xf "$j")
  done
done

# aapt2-only syntax in AAR values: <id name="x"/> -> <item type="id" name="x"/>
find "$aars" -path '*/res/values*/*.xml' -exec \
  sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
# androidx.core >= 1.6 declares <attr name="android:lStar"/> (API 31) in styleable
# ColorStateListItem; API 29 framework-res lacks it. Replace it with a local attr
# named android_lStar so R.styleable.ColorStateListItem_android_lStar still exists
# (TypedArray.hasValue() on it is simply false -> core falls back to app:lStar).
find "$aars" -path '*/res/values*/*.xml' -exec \
  sed -i -E 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g' {} +

res_args=(-S "$base/src/main/res")
pkgs=()
assets_args=()
[ -d "$base/src/main/assets" ] && assets_args=(-A "$base/src/main/assets")
for d in "$aars"/*/; do
  d=${d%/}
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res_args+=(-S "$d/res")
  fi
  if [ -f "$d/AndroidManifest.xml" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && pkgs+=("$p")
  fi
done
# the app's R is also generated in the packages its code imports R from
pkgs+=(cc.dormerex.lib_qrcode)
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$manifest" "${res_args[@]}" "${assets_args[@]}" -I "$fwres" \
  -J "$gen" --extra-packages "$extra" -F "$apk"

app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -1)
cat > "$cfgdir/test_config.properties" <<PROPS
android_merged_manifest=$manifest
android_resource_apk=$apk
android_custom_package=$app_pkg
PROPS
[ -d "$base/src/main/assets" ] && echo "android_merged_assets=$base/src/main/assets" >> "$cfgdir/test_config.properties"
exit 0
