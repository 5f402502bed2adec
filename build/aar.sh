#!/bin/sh
# What the Android Gradle plugin does with AARs, done for Maven and Robolectric (antrun runs it in generate-sources).
# In:  target/aars.txt, target/test-aars.txt - AAR paths in class-path order (maven-dependency-plugin build-classpath);
#      target/jetified/<same path> - the jetified copy of each (Jetify.java).
# Out: each AAR's classes.jar (and libs/*.jar) unpacked into target/classes (test-only AARs: target/test-classes);
#      target/r: R classes for the app and for every library package with resources (a source root of the build);
#      target/resources.ap_ (binary resources, manifest, assets) and com/android/tools/test_config.properties
#      on the test class path, which is where Robolectric looks for them.
set -eu
T=target; rm -rf $T/aar $T/r; mkdir -p $T/aar $T/r $T/classes $T/test-classes/com/android/tools
res=""; assets=""; pkgs=""; i=0
unpack() { # AAR_LIST CLASS_DIR
  for f in $(tr : ' ' < $1); do
    i=$((i+1)); d=$T/aar/$i-$(basename $f .aar)
    unzip -qo $T/jetified$f -d $d
    for j in $d/classes.jar $d/libs/*.jar; do [ ! -f $j ] || unzip -qo $j -d $2; done
    if [ -n "$(ls -A $d/res 2>/dev/null)" ]; then
      # aapt v1 links against the API 29 framework: drop resources for API 30+ (e.g. material's dynamic colors)
      rm -rf $d/res/*-v3[0-9]*
      # aapt2-era syntax that aapt v1 rejects: <id name=../> tags, a format on a redeclared android: attr,
      # @id/ references to ids declared (@+id/) further down the same file, fraction (30%) dimens;
      # core's android:lStar (API 31) becomes a local attribute, so core falls back to app:lStar as below API 31
      find $d/res -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
        -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' -e 's/"@id\//"@+id\//g' \
        -e 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/' \
        -e 's|<dimen name="\([^"]*\)">\([-0-9.]*%p*\)</dimen>|<item name="\1" type="dimen" format="fraction">\2</item>|' {} +
      res="$res -S $d/res"
      pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)"
    fi
    if [ -d $d/assets ]; then assets="$assets -A $d/assets"; fi
  done
}
unpack $T/aars.txt $T/classes
unpack $T/test-aars.txt $T/test-classes
if [ -d src/main/assets ]; then assets="-A src/main/assets $assets"; fi
# -S order is overlay priority: the app first, then the AARs in class-path order
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res $assets \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${pkgs#:}" -J $T/r -F $T/resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/resources.ap_" > $T/test-classes/com/android/tools/test_config.properties
