/*
 * Stand-in for the native libraries curl, jniutils, xml2, core, sharedutils and dataloader that
 * MapView loads before maprender. The map renderer's stand-in (maprender.c) needs none of them, so
 * these libraries are built from this file and hold nothing; they exist so that MapView's
 * System.loadLibrary calls find every name it asks for.
 */
