#!/usr/bin/env bash
# Android build steps that Maven lacks, run at generate-sources (pom.xml):
# unpacks the AARs that Maven copied to target/aars (and target/aars-test), puts their classes into
# target/classes (test-only ones into target/test-classes), compiles all resources with Debian's aapt
# into target/resources.ap_, writes the R classes of the kit and of each library from aapt's R.txt,
# and tells Robolectric where the manifest and the resources are.
set -euo pipefail
cd "$(dirname "$0")/.."
ROOT=$PWD
T=$ROOT/target
X=$T/aar; S=$T/aapt; G=$T/generated-sources/r
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$X" "$S" "$G"
mkdir -p "$X" "$S/gen" "$S/ids/values" "$S/pkgs" "$G" "$T/classes" "$T/test-classes/com/android/tools"

res_args=()
unpack() { # aar, classes destination
  local d=$X/$(basename "$1" .aar)
  unzip -qo "$1" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$2"
  done
  [ -d "$d/res" ] || return 0
  # aapt 1 reads neither <id name=".."/> nor a format on an android: attribute inside a styleable.
  find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]+)"/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
    -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g' {} +
  res_args+=(-S "$d/res")
  if [ -f "$d/R.txt" ]; then
    local pkg
    pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    cat "$d/R.txt" >> "$S/pkgs/$pkg"
  fi
}
for aar in "$T"/aars/*.aar; do unpack "$aar" "$T/classes"; done
for aar in "$T"/aars-test/*.aar; do
  [ -f "$T/aars/$(basename "$aar")" ] || unpack "$aar" "$T/test-classes"
done

# Ids that library files name with @id/ before any @+id/ need a declaration of their own.
{ echo '<resources>'
  cat "$S"/pkgs/* 2>/dev/null | awk '$2=="id"{print "  <item type=\"id\" name=\""$3"\"/>"}' | sort -u
  echo '</resources>'; } > "$S/ids/values/ids.xml"

# The API 29 framework that Debian's aapt links against lacks attributes of later APIs.
sed 's/ android:enableOnBackInvokedCallback="[a-z]*"//' src/main/AndroidManifest.xml > "$S/AndroidManifest.xml"
aapt package -f --auto-add-overlay --no-version-vectors \
  -M "$S/AndroidManifest.xml" -S src/main/res -S "$S/ids" "${res_args[@]}" \
  -I "$FRAMEWORK" -m -J "$S/gen" --output-text-symbols "$S" -F "$T/resources.ap_"

# R classes: the kit's holds every resource; each library's only the names in its own R.txt.
write_r() { # package, names file
  local dir=$G/${1//.//}
  mkdir -p "$dir"
  awk -v pkg="$1" '
    NR == FNR { v = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v); val[$2 " " $3] = v; jt[$2 " " $3] = $1; next }
    ($2 " " $3) in val && !(($2 " " $3) in seen) {
      k = $2 " " $3; seen[k] = 1
      body[$2] = body[$2] "        public static " jt[k] " " $3 " = " val[k] ";\n"
    }
    END {
      print "package " pkg ";\n\npublic final class R {"
      for (t in body) printf "    public static final class %s {\n%s    }\n", t, body[t]
      print "}"
    }' "$S/R.txt" "$2" > "$dir/R.java"
}
write_r com.mellalix.payment.kit "$S/R.txt"
for f in "$S"/pkgs/*; do
  [ -s "$f" ] && write_r "$(basename "$f")" "$f"
done

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.calderen.mywifi
EOF
