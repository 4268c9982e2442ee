package com.ralnobex.olomouc;

public final class BuildConfig {
}
