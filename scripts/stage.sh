#!/usr/bin/env bash
# Links the source files named in sources.list (paths under src/main/java; a folder takes every file under it,
# "!path" takes one out again) into target/staged-src/main, the only source folder the compilers see.
# When the staged set changes, target/classes is emptied so that no stale class of a removed file remains.
set -euo pipefail
cd "$(dirname "$0")/.."
src=src/main/java
out=target/staged-src/main
mkdir -p target
want=$(mktemp)
grep -v '^\s*\(#\|$\)' sources.list | while read -r entry; do
  if [[ $entry == !* ]]; then echo "-${entry#!}"; else echo "+$entry"; fi
done | {
  declare -A files=()
  while read -r op; do
    path=${op:1}
    for f in $(find "$src/$path" -type f \( -name '*.java' -o -name '*.kt' \) | sed "s|^$src/||"); do
      if [[ ${op:0:1} == + ]]; then files[$f]=1; else unset "files[$f]"; fi
    done
  done
  printf '%s\n' "${!files[@]}" | sort
} > "$want"
if ! cmp -s "$want" target/staged.txt 2>/dev/null; then
  rm -rf "$out" target/classes
  while read -r f; do
    [ -n "$f" ] || continue
    mkdir -p "$out/$(dirname "$f")"
    ln -s "$PWD/$src/$f" "$out/$f"
  done < "$want"
  mv "$want" target/staged.txt
else
  rm -f "$want"
fi
