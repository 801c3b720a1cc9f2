#!/usr/bin/env bash
# R.java (fixed ids) -> res/values/public.xml for aapt v1.  usage: gen-public-xml.sh path/to/R.java > src/main/res/values/public.xml
awk '
  /public static final class [a-z_]+/ { for (i=1;i<=NF;i++) if ($i=="class") type=$(i+1) }
  /public static (final )?int [A-Za-z0-9_]+ *= *-?[0-9]+;/ {
    line=$0; sub(/.*int /,"",line); split(line,kv,/ *= */); name=kv[1]; v=kv[2]; sub(/;.*/,"",v)
    if (v < 0) v += 4294967296
    printf "  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", type, name, v
  }
  BEGIN { print "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<!-- generated from R.java: pins the ids for aapt v1 -->\n<resources>" }
  END { print "</resources>" }' "$1"
