#!/usr/bin/env bash
# Run by Maven (pom.xml, generate-sources): puts the classes of each AAR on the class path and
# packages the app's resources with Debian's aapt into target/resources.ap_, generating the R
# classes of the libraries. The app's own R.java and coil/base/R.java stay the first commit's.
set -euo pipefail
target=target
mkdir -p "$target/classes" "$target/aars/x"
res_dirs=() packages=()
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$target/aars/x/$name"
  if [ ! -f "$dir/.done" ]; then
    rm -rf "$dir" && mkdir -p "$dir"
    (cd "$dir" && jar xf "../../$name.aar")
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && (cd "$target/classes" && jar xf "../../$jar")
    done
    # aapt v1 reads neither <id name=".."/> nor the API 31 attribute android:lStar.
    if [ -d "$dir/res" ]; then
      find "$dir/res" -path '*/values*/*.xml' -exec perl -pi -e \
        's/<id name="([^"]+)"\s*\/>/<item type="id" name="$1"\/>/g; s/<attr name="android:lStar"\s*\/>//g' {} +
    fi
    touch "$dir/.done"
  fi
  if [ -d "$dir/res" ]; then
    res_dirs+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
rm -f "$target/classes/META-INF/MANIFEST.MF"
gen="$target/generated-sources/r"
rm -rf "$gen" && mkdir -p "$gen"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_dirs[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$gen" -F "$target/resources.ap_" --extra-packages "$extra" \
  --min-sdk-version 26 --target-sdk-version 34
rm -f "$gen/com/fenriza/notify/R.java" "$gen/coil/base/R.java"
