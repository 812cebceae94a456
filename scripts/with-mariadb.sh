#!/usr/bin/env bash
# Runs the given command with a throwaway MariaDB: 127.0.0.1:33306, database and user "norm"
# (password "norm", as src/test/resources/norm.properties names them), src/test/resources/schema.sql
# loaded. Stops that server afterwards and exits with the command's exit code.
#   scripts/with-mariadb.sh mvn test
set -u
cd "$(dirname "$0")/.."
export PATH="$PATH:/usr/sbin"
if ! command -v mariadbd >/dev/null || ! command -v mariadb >/dev/null; then
	apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server mariadb-client >/dev/null || exit 1
fi
dir=$(mktemp -d)
pid=
cleanup() {
	[ -n "$pid" ] && kill "$pid" 2>/dev/null && wait "$pid"
	rm -rf "$dir"
}
trap cleanup EXIT
mariadb-install-db --no-defaults --datadir="$dir/data" --user="$(whoami)" --auth-root-authentication-method=normal >"$dir/install.log" 2>&1 || { cat "$dir/install.log"; exit 1; }
mariadbd --no-defaults --datadir="$dir/data" --socket="$dir/sock" --pid-file="$dir/pid" --user="$(whoami)" \
	--bind-address=127.0.0.1 --port=33306 --skip-name-resolve --log-error="$dir/error.log" &
pid=$!
sql() { mariadb --no-defaults --socket="$dir/sock" -uroot "$@"; }
for i in $(seq 60); do sql -e 'select 1' >/dev/null 2>&1 && break; sleep 1; done
sql <<'SQL' || { cat "$dir/error.log"; exit 1; }
create database norm;
create user norm@'127.0.0.1' identified by 'norm';
grant all on norm.* to norm@'127.0.0.1';
SQL
sql norm < src/test/resources/schema.sql || exit 1
"$@"
