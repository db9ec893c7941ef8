#!/usr/bin/env bash
# CI: install and start MariaDB on this machine for the JDBC space test (JdbcSpaceTest), then make
# its database and user (localhost only). Safe to run again.
#   URL: jdbc:mariadb://localhost:3306/jdbcspace_test?user=jdbcspace&password=jdbcspace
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
CREATE DATABASE IF NOT EXISTS jdbcspace_test;
CREATE USER IF NOT EXISTS 'jdbcspace'@'localhost' IDENTIFIED BY 'jdbcspace';
GRANT ALL PRIVILEGES ON jdbcspace_test.* TO 'jdbcspace'@'localhost';
SQL
echo "MariaDB is up: database jdbcspace_test, user jdbcspace"
