#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied into target/aars: the classes of the
# support library go to target/classes (javac and surefire see them), androidx.test's to
# target/test-aar-classes (surefire's extra class path), and the res/ of the three support
# modules that own an R go to target/aar-res for aapt.
set -e
target=$1
mkdir -p "$target/classes" "$target/test-aar-classes" "$target/aar-res" "$target/generated-sources/r"
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  work="$target/aar-unpacked/$name"
  rm -rf "$work"; mkdir -p "$work"
  (cd "$work" && jar xf "$aar")
  case "$name" in
    androidx.test.*) dest="$target/test-aar-classes" ;;
    *) dest="$target/classes" ;;
  esac
  if [ -f "$work/classes.jar" ]; then (cd "$dest" && jar xf "$work/classes.jar"); fi
  for module in appcompat-v7 support-compat coordinatorlayout; do
    case "$name" in
      com.android.support.$module-*) rm -rf "$target/aar-res/$module"; cp -r "$work/res" "$target/aar-res/$module" ;;
    esac
  done
done
rm -rf "$target/classes/META-INF"
