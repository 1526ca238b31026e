/*
 * STAND-IN for the engine's Direct3D 9 renderer (libdxvk_d3d9.so). The renderer is not rebuilt
 * here: EngineStartupActivity only loads this library before the run, and the engine stand-in
 * (metro_recompiled.c) counts its presented frames itself, so the library is empty.
 */
