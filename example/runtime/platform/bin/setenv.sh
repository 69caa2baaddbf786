#!/bin/sh
export JAVA_OPTS="-Xmx1g"
