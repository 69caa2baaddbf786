#!/bin/sh
echo "starting $(dirname "$0")/.."
