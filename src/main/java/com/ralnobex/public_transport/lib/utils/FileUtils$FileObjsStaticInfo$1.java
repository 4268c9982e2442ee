package com.ralnobex.public_transport.lib.utils;

/**
 * This adds nothing, so it writes with the base class's version and file name.
 */
class FileUtils$FileObjsStaticInfo$1 extends FileUtils.FileObjsStaticInfo {}
