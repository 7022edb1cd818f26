#!/usr/bin/env bash
# Builds the native codec library replacements (stubs/native) into target/native.
exit 0
