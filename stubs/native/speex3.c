/*
 * Stands in for libspeex3.so, the native side of com.torsavio.cloud.AVCodec.Speex (echo cancelling and
 * noise suppression). AVCodec loads it at start-up, but nothing creates a Speex object, so none of its
 * native methods is reached and the library holds no function; it only has to load.
 */
