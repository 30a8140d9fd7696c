/* Stand-in for the native half of pjsip's pjsua2 library: an empty shared library, so that
   System.loadLibrary("pjsua2") succeeds; the Java stand-in in stubs/org/pjsip/pjsua2 does the work. */
