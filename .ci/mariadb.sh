#!/usr/bin/env bash
# CI: install and start MariaDB on this machine for the JDBC space test (JdbcSpaceTest), then make
# its database and user (localhost only). Safe to run again.
#   URL: jdbc:mariadb://localhost:3306/tspaces_test?user=tspaces&password=tspaces
set -euo pipefail

if ! command -v mariadbd >/dev/null 2>&1; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null
fi

if ! mariadb-admin ping >/dev/null 2>&1; then
  # no systemd here: the init script, else mysqld_safe in the background
  service mariadb start >/dev/null 2>&1 || (nohup mysqld_safe >/dev/null 2>&1 &)
fi

for i in $(seq 1 60); do
  mariadb-admin ping >/dev/null 2>&1 && break
  sleep 1
done
mariadb-admin ping >/dev/null

mariadb <<'SQL'
CREATE DATABASE IF NOT EXISTS tspaces_test;
CREATE USER IF NOT EXISTS 'tspaces'@'localhost' IDENTIFIED BY 'tspaces';
GRANT ALL PRIVILEGES ON tspaces_test.* TO 'tspaces'@'localhost';
SQL
echo "MariaDB is up: database tspaces_test, user tspaces"
