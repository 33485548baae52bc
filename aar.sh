#!/bin/bash
cd "$(dirname "$0")"; R=$HOME/.m2/repository; T=$(mktemp -d)
for i in 1 2 3 4; do
  m=$(mvn -B -q dependency:resolve 2>&1 | grep -m1 'Could not resolve dep' | grep -oE '[a-z0-9.]+:[a-zA-Z0-9_.-]+:jar:[^ ,:]+' | grep -v ^com.beldania | sort -u)
  [ -z "$m" ] && exit 0
  d=; for c in $m; do IFS=: read g a t v <<<"$c"; d+="<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>aar</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"; done
  echo "<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>x</artifactId><version>1</version><dependencies>$d</dependencies></project>" >$T/pom.xml
  (cd $T && mvn -B -q dependency:resolve) || exit 1
  for c in $m; do IFS=: read g a t v <<<"$c"; f=$R/${g//.//}/$a/$v/$a-$v; unzip -p $f.aar classes.jar >$f.jar; done
done; exit 1
