#!/usr/bin/env bash
# Stand-in for the capture script that DynamicExtractor runs (no registry serves it, see README).
# It traces a command with strace and writes, per process, the files that DynamicExtractor and
# StaticExtractor read, with the packages taken from this machine's dpkg/apt database.
#
# Usage: capture.sh [-s "<command>"] [-d <dataDir>] [-t] [-p] [-l] [-r]
#   -t skip tracing (use the logs in <dataDir>/strace), -p skip processing, -l print less,
#   -r resolve package dependencies recursively
set -u
shopt -s nullglob

command=""
dataDir="."
trace=1
process=1
quiet=0
recurse=""
while getopts "s:d:tplr" option; do
	case $option in
		s) command=$OPTARG ;;
		d) dataDir=$OPTARG ;;
		t) trace=0 ;;
		p) process=0 ;;
		l) quiet=1 ;;
		r) recurse="--recurse" ;;
		*) exit 2 ;;
	esac
done
say() { [ "$quiet" = 1 ] || echo "capture: $*" >&2; }
workDir=$(pwd)

if [ "$trace" = 1 ]; then
	mkdir -p "$dataDir/strace"
	rm -f "$dataDir"/strace/strace.log.*
	say "tracing: $command"
	strace -f -ff -s 65535 -e trace=clone,clone3,fork,vfork,execve,open,openat,socket,connect \
		-o "$dataDir/strace/strace.log" bash -c "$command"
	say "the traced command ended with code $?"
	compgen -G "$dataDir/strace/strace.log.*" > /dev/null || { echo "capture: strace wrote no log" >&2; exit 1; }
fi
[ "$process" = 1 ] || exit 0

tmp=$(mktemp -d)
trap 'rm -rf "$tmp"' EXIT
hasDpkg=0
command -v dpkg-query > /dev/null && command -v apt-cache > /dev/null && hasDpkg=1
[ "$hasDpkg" = 1 ] && dpkg-query -W -f='${Conffiles}\n' 2> /dev/null | awk '/^ \//{ print $1 }' > "$tmp/conffiles"
touch "$tmp/conffiles"

# the other name of a path under a merged /usr: /usr/bin/ls and /bin/ls
alias_awk='function other(p) { if (p ~ /^\/usr\/(s?bin|lib[^\/]*)\//) return substr(p, 5); if (p ~ /^\/(s?bin|lib[^\/]*)\//) return "/usr" p; return "" }'

for log in "$dataDir"/strace/strace.log.*; do
	out="$dataDir/$(basename "$log")"
	say "processing $out"
	awk -v out="$out" -v cwd="$workDir" -v conffiles="$tmp/conffiles" '
		BEGIN {
			while ((getline c < conffiles) > 0) cfg[c] = 1
			printf "" > (out "_proc"); printf "" > (out "_exec"); printf "" > (out "_files"); printf "" > (out "_services")
		}
		function between(s, from, to,   rest) { rest = substr(s, index(s, from) + length(from)); return substr(rest, 1, index(rest, to) - 1) }
		function quoted(s, from) { return between(s, from, "\"") }
		function absolute(p) { return p ~ /^\// ? p : cwd "/" p }
		function once(file, line) { if (!((file, line) in seen)) { seen[file, line] = 1; print line > (out file) } }
		# the protocol of an internet connection, from the type its descriptor was opened with
		function protocol(family,   type) { type = socketType[between($0, "connect(", ",")]; return type != "" ? type : family }
		/^(clone3?|v?fork)\(.* = [0-9]+$/ { print $NF > (out "_proc") }
		/^execve\(".* = 0$/ {
			path = absolute(quoted($0, "execve(\""))
			args = substr($0, index($0, "\", [") + 3)
			print path ", " substr(args, 1, index(args, "], 0x")) > (out "_exec")
			once("_files", "exe: " path)
		}
		/^(open\(|openat\(AT_FDCWD, )"/ {
			path = absolute(quoted($0, "\""))
			if ($0 ~ / = -1 ENOENT /) once("_files", "missing:" path)
			else if (path in cfg && $0 !~ / = -1 /) once("_files", "cfg: " path)
			else once("_files", path)
		}
		/^connect\(.*sun_path=/ { once("_services", (index($0, "sun_path=@") ? "@" quoted($0, "sun_path=@\"") : quoted($0, "sun_path=\"")) " UNIX") }
		/^socket\(.* = [0-9]+$/ { socketType[$NF] = index($0, "SOCK_STREAM") ? "TCP" : index($0, "SOCK_DGRAM") ? "UDP" : "" }
		/^connect\(.*sa_family=AF_INET,/ { once("_services", quoted($0, "inet_addr(\"") ":" between($0, "htons(", ")") " " protocol("INET")) }
		/^connect\(.*sa_family=AF_INET6,/ { once("_services", quoted($0, "AF_INET6, \"") ":" between($0, "htons(", ")") " " protocol("INET6")) }
	' "$log"
	: > "${out}_packages"
	: > "${out}_associatedFiles"
	: > "${out}_packageDependencies"
done

if [ "$hasDpkg" = 1 ]; then
	# one dpkg -S for every file opened or executed, under both of its names
	cat "$dataDir"/strace.log.*_files | sed -E -e 's/^(exe|cfg): //' -e '/^missing:/d' | sort -u |
		while IFS= read -r path; do [ -f "$path" ] && echo "$path"; done |
		awk "$alias_awk"' { print; if (other($0) != "") print other($0) }' |
		xargs -r -d '\n' dpkg -S 2> /dev/null | grep -v '^diversion' |
		awk '{ i = index($0, ": /"); package = substr($0, 1, i - 1); sub(/[,:].*/, "", package); print package "\t" substr($0, i + 2) }' > "$tmp/owners"
	# the installed version of each package, and where apt downloads that version from
	cut -f1 "$tmp/owners" | sort -u | xargs -r dpkg-query -W -f='${Package}\t${Version}\n' > "$tmp/versions" 2> /dev/null
	awk -F '\t' '{ print $1 "=" $2 }' "$tmp/versions" | xargs -r apt-get download --print-uris 2> /dev/null |
		awk '{ package = $2; sub(/_.*/, "", package); print package "\t" substr($1, 2, length($1) - 2) }' > "$tmp/urls"
	for files in "$dataDir"/strace.log.*_files; do
		out=${files%_files}
		awk -F '\t' -v out="$out" "$alias_awk"'
			FILENAME == ARGV[1] { owner[$2] = $1; next }
			FILENAME == ARGV[2] { version[$1] = $2; next }
			FILENAME == ARGV[3] { url[$1] = $2; next }
			/^missing:/ { next }
			{
				tool = sub(/^exe: /, ""); sub(/^cfg: /, "")
				package = ($0 in owner) ? owner[$0] : owner[other($0)]
				if (package == "") next
				print package ": " $0 > (out "_associatedFiles")
				if (!(package in used)) { used[package] = 1; order[++n] = package }
				if (tool) isTool[package] = 1
			}
			END { for (i = 1; i <= n; i++) { p = order[i]; print p (isTool[p] ? " [tool]" : "") ", " version[p] ", " url[p] > (out "_packages") } }
		' "$tmp/owners" "$tmp/versions" "$tmp/urls" "$files"
		cut -d : -f 1 "${out}_associatedFiles" | awk '!seen[$0]++' |
			xargs -r apt-cache depends $recurse --no-recommends --no-suggests --no-conflicts --no-breaks --no-replaces --no-enhances 2> /dev/null |
			awk 'NR > 1 && !/^ / { print "----" } { print }' > "${out}_packageDependencies"
	done
fi

{
	echo "os_name: $(. /etc/os-release 2> /dev/null; echo "${PRETTY_NAME:-$(uname -s)}")"
	echo "username: $(id -un)"
} > "$dataDir/systemSettings"
env > "$dataDir/environmentVars"
{
	echo "hostname: $(hostname)"
	ip address show 2> /dev/null || cat /proc/net/dev
} > "$dataDir/networkSettings"
say "done: $dataDir"
