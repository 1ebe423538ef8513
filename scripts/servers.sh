#!/usr/bin/env bash
# Installs (Debian packages) and starts the servers the service and its tests use, on this
# machine: MariaDB with the followorder database and user, Redis, and ActiveMQ. Run as root.
set -euo pipefail
if ! command -v mysqld >/dev/null || ! command -v redis-server >/dev/null || [ ! -d /etc/activemq ]; then
  apt-get update -q
  DEBIAN_FRONTEND=noninteractive apt-get install -y -q mariadb-server redis-server activemq python3-aiosmtpd
fi
mysqladmin ping >/dev/null 2>&1 || service mariadb start
redis-cli ping >/dev/null 2>&1 || service redis-server start
ln -sfn /etc/activemq/instances-available/main /etc/activemq/instances-enabled/main
(echo > /dev/tcp/127.0.0.1/61616) 2>/dev/null || /etc/init.d/activemq start
mysql -u root <<'SQL'
CREATE DATABASE IF NOT EXISTS followorder DEFAULT CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'followorder'@'localhost' IDENTIFIED BY 'followorder';
GRANT ALL ON followorder.* TO 'followorder'@'localhost';
SQL
for i in $(seq 60); do
  (echo > /dev/tcp/127.0.0.1/61616) 2>/dev/null && exit 0
  sleep 1
done
echo "ActiveMQ did not open port 61616" >&2
exit 1
