/* Stand-in for the engine's native libraries (lime, std): empty, so that System.loadLibrary succeeds. */
int engine_stand_in;
