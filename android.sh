#!/bin/bash
# Does what Gradle's Android plugin would, for pom.xml: fetches the AARs named in $1 (group:artifact:version
# each), puts their classes into target/classes, and has Debian's aapt make R (the app's and each library's)
# and the resource APK that Robolectric loads (target/resources.ap_).
set -e
cd "$(dirname "$0")"
T=target
mkdir -p $T/aar $T/classes $T/generated-sources/r
deps=""
for aar in $1; do
  IFS=: read -r group artifact version <<< "$aar"
  deps+="<dependency><groupId>$group</groupId><artifactId>$artifact</artifactId><version>$version</version><type>aar</type>"
  deps+="<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
done
echo "<project><modelVersion>4.0.0</modelVersion><groupId>aars</groupId><artifactId>aars</artifactId><version>1</version>
<dependencies>$deps</dependencies></project>" > $T/aar/pom.xml
mvn -q -f $T/aar/pom.xml org.apache.maven.plugins:maven-dependency-plugin:3.6.1:copy-dependencies -Dmdep.prependGroupId=true -DoutputDirectory=.
res=() packages=()
for aar in $T/aar/*.aar; do
  d=${aar%.aar}
  rm -rf "$d" && unzip -q "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d $T/classes; done
  has_res=$(ls -A "$d/res" 2>/dev/null || true)
  [ -n "$has_res" ] && res+=(-S "$d/res")
  if [ -n "$has_res" ] || [ -s "$d/R.txt" ]; then
    packages+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
  fi
done
# aapt 1 knows no <id name="x"/> of aapt2
find $T/aar -path '*/res/values*/*.xml' -exec sed -i 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' {} +
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F $T/resources.ap_
