#!/usr/bin/env bash
# Android resource step of the Maven build (no Android SDK, no Gradle).
# Run by exec-maven-plugin in generate-sources, after maven-dependency-plugin copied
# the AARs of the closure to target/aars/main (compile scope) and target/aars/test (test-only).
#
#  1. unzips every AAR; its classes.jar and libs/*.jar go into target/classes (main AARs)
#     or target/test-classes (test-only AARs): both are first on Maven's class paths.
#  2. copies app res + every AAR res/ to target/aapt/res and makes them readable by aapt v1:
#     aapt2-only <id name="x"/> becomes <item type="id">; android: attributes that Debian's
#     framework-res.apk (API 29) lacks (android:lStar, android:windowSplashScreen*, ...) become
#     app attributes android_X in <declare-styleable> (so R.styleable.*_android_X still exists)
#     and are dropped from styles and XML files (listed in target/aapt/stripped.txt).
#  3. writes target/aapt/AndroidManifest.xml, the "merged manifest" Robolectric reads: the app's,
#     with package and uses-sdk filled in as AGP would, plus the <activity> elements of the AARs.
#  4. aapt packages it all into target/aapt/resources.apk and writes R.java for each library
#     package (main ones to target/generated-sources/aapt, test-only ones to
#     target/generated-test-sources/aapt).
#  5. the app's R class is the committed src/main/java/<package>/R.java (res/values/public.xml
#     pins the ids); aapt's own app R.java goes to target/aapt/app-R, is not compiled, and every
#     id of the committed one is checked against it (a mismatch fails the build).
#  6. writes Robolectric's com/android/tools/test_config.properties into target/test-classes.
# Usage: android-resources.sh BASEDIR APP_PACKAGE MIN_SDK TARGET_SDK
# Needs: bash, aapt, unzip, perl (Debian: apt-get install -y aapt android-framework-res unzip)
set -euo pipefail

BASEDIR=$1 APP_PACKAGE=$2 MIN_SDK=$3 TARGET_SDK=$4
export APP_PACKAGE MIN_SDK TARGET_SDK
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
T=$BASEDIR/target
UNPACKED=$T/aars/unpacked
AAPT_DIR=$T/aapt
GEN=$T/generated-sources/aapt
GEN_TEST=$T/generated-test-sources/aapt
APP_DIR=${APP_PACKAGE//.//}

rm -rf "$UNPACKED" "$AAPT_DIR" "$GEN" "$GEN_TEST"
mkdir -p "$UNPACKED" "$AAPT_DIR/assets" "$AAPT_DIR/r" "$GEN" "$GEN_TEST" "$T/classes" "$T/test-classes"

# ---- 1. AAR classes onto the class paths ------------------------------------------------
extract_jar() { # jar destdir servicesdir ; META-INF/services files are merged, not overwritten
  local tmp
  tmp=$(mktemp -d)
  unzip -qo "$1" -d "$tmp"
  rm -f "$tmp"/META-INF/MANIFEST.MF "$tmp"/META-INF/*.SF "$tmp"/META-INF/*.RSA "$tmp"/META-INF/*.DSA
  if [ -d "$tmp/META-INF/services" ]; then
    mkdir -p "$3"
    for s in "$tmp"/META-INF/services/*; do
      cat "$s" >> "$3/${s##*/}"
      echo >> "$3/${s##*/}"
    done
    rm -rf "$tmp/META-INF/services"
  fi
  cp -a "$tmp/." "$2/"
  rm -rf "$tmp"
}

MAIN_PKGS=()
TEST_PKGS=()
for kind in main test; do
  dest=$T/classes
  [ "$kind" = test ] && dest=$T/test-classes
  [ -d "$T/aars/$kind" ] || continue
  for aar in "$T/aars/$kind"/*.aar; do
    [ -e "$aar" ] || continue
    d=$UNPACKED/$kind/$(basename "$aar" .aar)
    mkdir -p "$d"
    unzip -qo "$aar" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$j" ] && extract_jar "$j" "$dest" "$UNPACKED/services-$kind"
    done
    [ -d "$d/assets" ] && cp -a "$d/assets/." "$AAPT_DIR/assets/"
    if [ -s "$d/R.txt" ]; then
      pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
      if [ "$kind" = main ]; then MAIN_PKGS+=("$pkg"); else TEST_PKGS+=("$pkg"); fi
    fi
  done
  if [ -d "$UNPACKED/services-$kind" ]; then
    mkdir -p "$dest/META-INF/services"
    for f in "$UNPACKED/services-$kind"/*; do
      grep -v '^[[:space:]]*$' "$f" | sort -u > "$dest/META-INF/services/${f##*/}"
    done
  fi
done
[ -d "$BASEDIR/src/main/assets" ] && cp -a "$BASEDIR/src/main/assets/." "$AAPT_DIR/assets/"

# ---- 2. resources, made readable by aapt v1 ---------------------------------------------
RES_DIRS=()
mkdir -p "$AAPT_DIR/res"
cp -a "$BASEDIR/src/main/res" "$AAPT_DIR/res/0-app"
RES_DIRS+=("$AAPT_DIR/res/0-app")
for d in "$UNPACKED"/main/* "$UNPACKED"/test/*; do
  [ -d "$d/res" ] || continue
  cp -a "$d/res" "$AAPT_DIR/res/${d##*/}"
  RES_DIRS+=("$AAPT_DIR/res/${d##*/}")
done
aapt dump resources "$FRAMEWORK_RES" \
  | sed -n 's#.*spec resource 0x[0-9a-f]* android:attr/\([A-Za-z0-9_]*\):.*#\1#p' | sort -u > "$AAPT_DIR/framework-attrs.txt"
export FRAMEWORK_ATTRS=$AAPT_DIR/framework-attrs.txt
if ! find "$AAPT_DIR/res" -name '*.xml' -print0 | xargs -0 -r perl -0pi -e '
  BEGIN { local $/ = "\n"; open(my $f, "<", $ENV{FRAMEWORK_ATTRS}) or die; %ok = map { chomp; ($_ => 1) } <$f>; }
  sub gone { print STDERR "$ARGV: android:$_[0]\n"; return $_[1] }
  s#<id\s+name="([^"]+)"\s*/>#<item type="id" name="$1"/>#g;
  s#<id\s+name="([^"]+)"\s*>\s*</id>#<item type="id" name="$1"/>#g;
  s#<attr\s+name="android:(\w+)"\s*/>#$ok{$1} ? $& : gone($1, "<attr name=\"android_$1\" format=\"float|integer|boolean|color|dimension|fraction|string|reference\"/>")#ge;
  s#\s*<item\s+name="android:(\w+)"[^>]*>[^<]*</item>#$ok{$1} ? $& : gone($1, "")#ge;
  s#\s+android:(\w+)="[^"]*"#$ok{$1} ? $& : gone($1, "")#ge;' 2> "$AAPT_DIR/stripped.txt"; then
  cat "$AAPT_DIR/stripped.txt" >&2
  exit 1
fi
sed -i "s#^$AAPT_DIR/res/##" "$AAPT_DIR/stripped.txt"

# ---- 3. the merged manifest (Robolectric reads it; aapt reads a copy) ------------------
# The app's manifest, with package and uses-sdk filled in as AGP would, plus the <activity>
# elements of every AAR (androidx.compose.ui:ui-test-manifest's ComponentActivity makes
# createComposeRule() work). Not merged: providers, receivers, services, permissions.
export UNPACKED
perl -0 -e '
  my ($pkg, $min, $target) = @ENV{qw(APP_PACKAGE MIN_SDK TARGET_SDK)};
  my $m = <STDIN>;
  $m =~ s#<manifest\b(?![^>]*\bpackage=)#<manifest package="$pkg"#;
  $m =~ s#(<manifest\b[^>]*>)#$1\n    <uses-sdk android:minSdkVersion="$min" android:targetSdkVersion="$target" />#
    unless $m =~ /<uses-sdk\b/;
  my %have = map { $_ => 1 } ($m =~ /<activity\b[^>]*?android:name="([^"]+)"/g);
  my $add = "";
  for my $f (sort glob("$ENV{UNPACKED}/*/*/AndroidManifest.xml")) {
    open(my $h, "<", $f) or die "$f: $!"; my $lib = <$h>;
    my ($lpkg) = $lib =~ /\bpackage="([^"]+)"/;
    my ($from) = $f =~ m{([^/]+)/AndroidManifest\.xml$};
    while ($lib =~ /(<activity\b[^>]*?\/>|<activity\b.*?<\/activity>)/gs) {
      my $a = $1;
      $a =~ s/android:name="\./android:name="$lpkg./;
      $a =~ s/\$\{applicationId\}/$pkg/g;
      my ($name) = $a =~ /android:name="([^"]+)"/;
      next if $have{$name}++;
      $add .= "        <!-- from $from -->\n        $a\n";
    }
  }
  $m =~ s#(\s*</application>)#\n$add$1# if $add;
  print $m;' \
  < "$BASEDIR/src/main/AndroidManifest.xml" > "$AAPT_DIR/AndroidManifest.xml"
mkdir -p "$AAPT_DIR/aapt-manifest"
perl -0p -e '
  BEGIN { local $/ = "\n"; open(my $f, "<", $ENV{FRAMEWORK_ATTRS}) or die; %ok = map { chomp; ($_ => 1) } <$f>; }
  s#\s+android:(\w+)="[^"]*"#$ok{$1} ? $& : ""#ge;' \
  < "$AAPT_DIR/AndroidManifest.xml" > "$AAPT_DIR/aapt-manifest/AndroidManifest.xml"

# ---- 4. aapt: app res first (it wins), then the AARs' ---------------------------------
EXTRA=$(printf '%s\n' "${MAIN_PKGS[@]}" "${TEST_PKGS[@]}" | grep -v "^$APP_PACKAGE\$" | sort -u | paste -sd: -)
S_ARGS=()
for r in "${RES_DIRS[@]}"; do S_ARGS+=(-S "$r"); done
ASSET_ARGS=()
[ -n "$(ls -A "$AAPT_DIR/assets")" ] && ASSET_ARGS=(-A "$AAPT_DIR/assets")
aapt package -f -m --auto-add-overlay --no-crunch \
  -M "$AAPT_DIR/aapt-manifest/AndroidManifest.xml" \
  -I "$FRAMEWORK_RES" \
  "${S_ARGS[@]}" \
  "${ASSET_ARGS[@]}" \
  --min-sdk-version "$MIN_SDK" --target-sdk-version "$TARGET_SDK" \
  ${EXTRA:+--extra-packages "$EXTRA"} \
  -F "$AAPT_DIR/resources.apk" -J "$AAPT_DIR/r"

for pkg in $(printf '%s\n' "${MAIN_PKGS[@]}" | sort -u); do
  [ "$pkg" = "$APP_PACKAGE" ] && continue
  mkdir -p "$GEN/${pkg//.//}"
  mv "$AAPT_DIR/r/${pkg//.//}/R.java" "$GEN/${pkg//.//}/R.java"
done
for pkg in $(printf '%s\n' "${TEST_PKGS[@]}" | sort -u); do
  [ -f "$AAPT_DIR/r/${pkg//.//}/R.java" ] || continue   # also a main package: done above
  mkdir -p "$GEN_TEST/${pkg//.//}"
  mv "$AAPT_DIR/r/${pkg//.//}/R.java" "$GEN_TEST/${pkg//.//}/R.java"
done

# ---- 5. the app's R: the committed one, checked against aapt's (aapt's if none is committed)
mkdir -p "$AAPT_DIR/app-R"
mv "$AAPT_DIR/r/$APP_DIR/R.java" "$AAPT_DIR/app-R/R.java"
COMMITTED_R=$BASEDIR/src/main/java/$APP_DIR/R.java
ids() { # R.java -> "type.name=0x..." lines
  awk '/ class [A-Za-z_]+/ { for (i = 1; i < NF; i++) if ($i == "class") { t = $(i + 1); sub(/[^A-Za-z_].*/, "", t) } }
       /int [A-Za-z0-9_]+ *= *(0x[0-9a-fA-F]+|[0-9]+)/ {
         s = $0; sub(/.*int /, "", s); n = s; sub(/ *=.*/, "", n); v = s; sub(/.*= */, "", v); sub(/[^0-9a-fA-Fx].*/, "", v)
         if (v !~ /^0x/) v = sprintf("0x%08x", v)
         print t "." n "=" tolower(v) }' "$1" | sort -u
}
if [ -f "$COMMITTED_R" ]; then
  # R.java also names resources that res/ does not ship (unused ones): only shipped names are checked
  MISMATCH=$(comm -23 <(ids "$COMMITTED_R" | grep -F -f <(ids "$AAPT_DIR/app-R/R.java" | sed 's/=.*/=/')) <(ids "$AAPT_DIR/app-R/R.java"))
  if [ -n "$MISMATCH" ]; then
    echo "ERROR: ids of $COMMITTED_R that aapt's table gives other ids (fix res/values/public.xml):" >&2
    for m in $MISMATCH; do
      echo "  committed $m, aapt: $(ids "$AAPT_DIR/app-R/R.java" | grep "^${m%%=*}=" || echo none)" >&2
    done
    exit 1
  fi
else
  mkdir -p "$GEN/$APP_DIR"
  cp "$AAPT_DIR/app-R/R.java" "$GEN/$APP_DIR/R.java"
fi

# ---- 6. Robolectric: where the packaged resources and the manifest are -----------------
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$AAPT_DIR/AndroidManifest.xml
android_merged_assets=$AAPT_DIR/assets
android_resource_apk=$AAPT_DIR/resources.apk
android_custom_package=$APP_PACKAGE
EOF
echo "android-resources: $(find "$UNPACKED" -mindepth 2 -maxdepth 2 -type d | wc -l) AARs;" \
  "$(wc -l < "$AAPT_DIR/stripped.txt") android: attributes unknown to API 29 stripped (target/aapt/stripped.txt);" \
  "R for ${EXTRA//:/ }"
