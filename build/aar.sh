#!/bin/sh
# Puts the androidx AARs and jars below, fetched alone (their POMs don't resolve), into target/classes with
# an R class per AAR package, each (type, name) with an id of its own. $1: the local Maven repository.
set -e
mkdir -p target/classes && cd target && rm -rf aarx && mkdir aarx
while read -r group version type artifacts; do
  for a in $artifacts; do
    f=$1/$(echo "$group" | tr . /)/$a/$version/$a-$version.$type
    [ -f "$f" ] || mvn -q dependency:get -Dmaven.repo.local="$1" -Dtransitive=false -Dartifact="$group:$a:$version:$type"
    if [ "$type" = jar ]; then unzip -qo "$f" -d classes; continue; fi
    n=aarx/$a
    unzip -qo "$f" -d "$n"
    [ -f "$n/classes.jar" ] && unzip -qo "$n/classes.jar" -d classes
    [ -f "$n/R.txt" ] && echo "pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$n/AndroidManifest.xml" | head -1) $n/R.txt" >> aarx/list
  done
done <<'LIST'
androidx.compose.runtime 1.7.8 aar runtime-android runtime-saveable-android
androidx.compose.ui 1.7.8 aar ui-android ui-graphics-android ui-text-android ui-unit-android ui-geometry-android ui-util-android
androidx.activity 1.9.3 aar activity activity-compose
androidx.core 1.13.1 aar core core-ktx
androidx.lifecycle 2.8.3 aar lifecycle-runtime-android lifecycle-viewmodel-android lifecycle-viewmodel-savedstate lifecycle-runtime-compose-android
androidx.lifecycle 2.8.3 jar lifecycle-common-jvm
androidx.savedstate 1.2.1 aar savedstate
androidx.customview 1.0.0 aar customview-poolingcontainer
androidx.arch.core 2.2.0 aar core-runtime
androidx.arch.core 2.2.0 jar core-common
androidx.collection 1.4.0 jar collection-jvm
androidx.test 1.8.0 aar monitor
LIST
awk '
function end() { if (t != "") print "  }" > out; if (out != "") { print "}" > out; close(out) } t = "" }
FNR == 1 { end(); out = "aarx/" pkg ".java"; print "package " pkg ";\nfinal class R {" > out }
$2 != t { if (t != "") print "  }" > out; t = $2; print "  public static final class " t " {" > out }
$1 == "int[]" { v = $4; for (i = 5; i <= NF; i++) v = v " " $i }
$1 == "int" && $2 == "styleable" { v = $4 }
$1 == "int" && $2 != "styleable" { k = $2 SUBSEP $3; if (!(k in id)) id[k] = sprintf("0x%x", 2130771968 + n++); v = id[k] }
{ print "    public static " $1 " " $3 " = " v ";" > out }
END { end() }' $(cat aarx/list)
javac -nowarn -d classes aarx/*.java
