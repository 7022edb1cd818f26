/*
 * Stands in for libffmpeg3.so, the native side of com.torsavio.cloud.AVCodec.FFMpeg. It holds only the
 * native methods the Java wrappers reach and hands the work to the system's FFmpeg libraries.
 * A source is a path/URL, or (empty path) the raw stream bytes pushed by PutStreamRawData: those are
 * kept in a growing buffer that a custom AVIOContext reads like a file that is still being written.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <libavformat/avformat.h>
#include <libavcodec/avcodec.h>
#include <libswscale/swscale.h>

#define FN(name)	Java_com_torsavio_cloud_AVCodec_00024FFMpeg_##name
#define SRC(h)		((Source *) (uintptr_t) (h))

typedef struct {
	char				*path;		/* NULL for pushed raw data */
	uint8_t				*data;		/* pushed bytes not yet dropped; pos is the read position in them */
	int					size, cap, pos;
	int					probing;	/* while probing, the end of the pushed bytes is the end of the stream */
	int					noparse;
	int					vidx;
	char				info[512];	/* stream info JSON, made when the probe succeeds */
	AVIOContext			*pb;
	AVFormatContext		*fc;
	AVPacket			*pkt;		/* the packet ReadPacket hands out; the next read reuses it */
	const AVCodec		*forced;
	AVCodecContext		*dec;
	AVFrame				*frame;
	struct SwsContext	*sws;
	uint8_t				*rgba;
} Source;

static int readData(void *opaque, uint8_t *buf, int len)
{
	Source *s = opaque;
	int n = FFMIN(len, s->size - s->pos);
	if (n <= 0)
		return s->probing ? AVERROR_EOF : AVERROR(EAGAIN);
	memcpy(buf, s->data + s->pos, n);
	s->pos += n;
	return n;
}

static void closeSource(Source *s)
{
	avformat_close_input(&s->fc);
	if (s->pb)
		av_freep(&s->pb->buffer);
	avio_context_free(&s->pb);
	avcodec_free_context(&s->dec);
}

static int streamIndex(Source *s, enum AVMediaType type)
{
	int i = s->fc ? av_find_best_stream(s->fc, type, -1, -1, NULL, 0) : -1;
	return i < 0 ? -1 : i;
}

static int openInput(Source *s, const AVInputFormat *fmt)
{
	s->fc = avformat_alloc_context();
	if (!s->path) {
		s->pos = 0;
		s->fc->pb = s->pb = avio_alloc_context(av_malloc(4096), 4096, 0, s, readData, NULL, NULL);
	}
	if (s->noparse)
		s->fc->flags |= AVFMT_FLAG_NOPARSE;
	return avformat_open_input(&s->fc, s->path, fmt, NULL) >= 0;
}

/* Probes the source and notes its stream info. Pushed data is probed from its start at every call until
 * a stream is found; then it is opened again from its start as a live stream, where the end of the pushed
 * bytes makes the reader wait for more (a probe would end there and flush a partly pushed frame). */
static int openSource(Source *s)
{
	const AVInputFormat *fmt;
	AVCodecParameters *par;
	int n = 1, a, bits;
	s->probing = 1;
	if (!openInput(s, NULL) || avformat_find_stream_info(s->fc, NULL) < 0) {
		closeSource(s);
		return 0;
	}
	s->vidx = streamIndex(s, AVMEDIA_TYPE_VIDEO);
	a = streamIndex(s, AVMEDIA_TYPE_AUDIO);
	if ((s->vidx < 0 || s->fc->streams[s->vidx]->codecpar->width <= 0) && (a < 0 || s->fc->streams[a]->codecpar->sample_rate <= 0)) {
		closeSource(s);
		return 0;
	}
	strcpy(s->info, "{");
	if (s->vidx >= 0) {
		AVStream *st = s->fc->streams[s->vidx];
		n += snprintf(s->info + n, sizeof(s->info) - n,
				"\"vstream\":{\"codec\":\"%s\",\"width\":%d,\"height\":%d,\"index\":%d,\"frame_count\":%lld,\"base_num\":%d,\"base_den\":%d}",
				avcodec_get_name(st->codecpar->codec_id), st->codecpar->width, st->codecpar->height, s->vidx,
				(long long) st->nb_frames, st->avg_frame_rate.num, st->avg_frame_rate.den);	// the frame rate: FFMpegDemuxer's duration is frames / rate
	}
	if (a >= 0) {
		par = s->fc->streams[a]->codecpar;
		bits = av_get_bits_per_sample(par->codec_id);
		n += snprintf(s->info + n, sizeof(s->info) - n,
				"%s\"astream\":{\"codec\":\"%s\",\"samplerate\":%d,\"channels\":%d,\"bits\":%d,\"index\":%d}",
				s->vidx >= 0 ? "," : "", avcodec_get_name(par->codec_id), par->sample_rate, par->ch_layout.nb_channels,
				bits > 0 ? bits : av_get_bytes_per_sample(par->format) * 8, a);
	}
	snprintf(s->info + n, sizeof(s->info) - n, "}");
	s->probing = 0;
	if (s->path)
		return 1;
	// piped JPEG pictures are read with the mjpeg demuxer, which keeps a partly pushed picture
	fmt = s->fc->iformat->raw_codec_id == AV_CODEC_ID_MJPEG ? av_find_input_format("mjpeg") : s->fc->iformat;
	closeSource(s);
	if (openInput(s, fmt))
		return 1;
	closeSource(s);
	return 0;
}

JNIEXPORT void JNICALL FN(jniInit)(JNIEnv *env, jobject obj)
{
	// FFmpeg registers its formats and codecs itself; only its console output is cut to errors
	av_log_set_level(AV_LOG_ERROR);
}

JNIEXPORT jlong JNICALL FN(jniCreateSource)(JNIEnv *env, jobject obj, jstring source, jint overwriteFlag)
{
	// overwriteFlag is for output files; a source only reads
	Source *s = calloc(1, sizeof(Source));
	const char *path = source ? (*env)->GetStringUTFChars(env, source, NULL) : NULL;
	if (path && path[0])
		s->path = strdup(path);
	if (path)
		(*env)->ReleaseStringUTFChars(env, source, path);
	s->pkt = av_packet_alloc();
	s->frame = av_frame_alloc();
	return (jlong) (uintptr_t) s;
}

JNIEXPORT jint JNICALL FN(jniPutStreamRawData)(JNIEnv *env, jobject obj, jlong stream, jbyteArray payload, jint dataSize)
{
	Source *s = SRC(stream);
	if (s->path)
		return dataSize;	// a path source reads its own input; pushed bytes are taken and dropped
	if (dataSize <= 0)
		return 0;
	// once the stream is open, bytes already read are dropped (a live stream never ends)
	if (s->fc && s->pos > (1 << 20)) {
		s->size -= s->pos;
		memmove(s->data, s->data + s->pos, s->size);
		s->pos = 0;
	}
	if (s->size + dataSize > s->cap) {
		s->cap = (s->size + dataSize) * 2;
		s->data = realloc(s->data, s->cap);
	}
	(*env)->GetByteArrayRegion(env, payload, 0, dataSize, (jbyte *) s->data + s->size);
	s->size += dataSize;
	return dataSize;
}

JNIEXPORT jbyteArray JNICALL FN(jniGetStreamInfo)(JNIEnv *env, jobject obj, jlong stream)
{
	Source *s = SRC(stream);
	int n;
	jbyteArray ret;
	if (!s->fc && !openSource(s))
		return NULL;
	n = strlen(s->info);
	ret = (*env)->NewByteArray(env, n);
	(*env)->SetByteArrayRegion(env, ret, 0, n, (jbyte *) s->info);
	return ret;
}

/* The next packet of any stream (the caller sorts them by stream index), or 0 until more data comes. */
JNIEXPORT jlong JNICALL FN(jniReadPacket)(JNIEnv *env, jobject obj, jlong stream, jint streamID, jboolean outRaw, jboolean outContainer)
{
	Source *s = SRC(stream);
	if (!s->fc)
		return 0;
	av_packet_unref(s->pkt);
	if (s->pb) {
		// more bytes may have been pushed since the last read ran out of data
		s->pb->eof_reached = 0;
		s->pb->error = 0;
	}
	return av_read_frame(s->fc, s->pkt) < 0 ? 0 : (jlong) (uintptr_t) s->pkt;
}

/* Copies the payload; pts gets the stream index at 0, pts at 1, dts at 2, duration at 3 and the key flag at 4. */
JNIEXPORT jint JNICALL FN(jniReadPacketData)(JNIEnv *env, jobject obj, jlong packet, jlongArray pts, jbyteArray payload)
{
	AVPacket *pkt = (AVPacket *) (uintptr_t) packet;
	jlong info[5] = { pkt->stream_index, pkt->pts, pkt->dts, pkt->duration, (pkt->flags & AV_PKT_FLAG_KEY) != 0 };
	if (pkt->size > (*env)->GetArrayLength(env, payload))
		return -1;
	(*env)->SetByteArrayRegion(env, payload, 0, pkt->size, (jbyte *) pkt->data);
	(*env)->SetLongArrayRegion(env, pts, 0, 5, info);
	return pkt->size;
}

/* Decodes a video packet into pktOutput as BGRA bytes (the byte order of an ARGB_8888 Bitmap's pixels under
 * the host's graphics library); decoded gets width and height. Returns the picture's byte count, or 0 while no
 * picture comes out. */
JNIEXPORT jint JNICALL FN(jniDecodePacket)(JNIEnv *env, jobject obj, jlong stream, jlong packet, jintArray decoded, jbyteArray pktOutput)
{
	Source *s = SRC(stream);
	AVPacket *pkt = (AVPacket *) (uintptr_t) packet;
	AVFrame *f = s->frame;
	int len, y, stride[1];
	uint8_t *dst[1];
	if (!s->fc || pkt->stream_index != s->vidx)
		return 0;
	if (!s->dec) {
		const AVCodec *codec = s->forced ? s->forced : avcodec_find_decoder(s->fc->streams[pkt->stream_index]->codecpar->codec_id);
		s->dec = avcodec_alloc_context3(codec);
		avcodec_parameters_to_context(s->dec, s->fc->streams[pkt->stream_index]->codecpar);
		s->dec->thread_type = FF_THREAD_SLICE;	// frame threads would hold pictures back
		if (avcodec_open2(s->dec, codec, NULL) < 0) {
			avcodec_free_context(&s->dec);
			return -1;
		}
	}
	if (avcodec_send_packet(s->dec, pkt) < 0 || avcodec_receive_frame(s->dec, f) < 0)
		return 0;
	len = f->width * f->height * 4;
	if (len > (*env)->GetArrayLength(env, pktOutput))
		return 0;
	s->sws = sws_getCachedContext(s->sws, f->width, f->height, f->format, f->width, f->height, AV_PIX_FMT_BGRA, SWS_BILINEAR, NULL, NULL, NULL);
	// swscale writes whole blocks of pixels, past a row's end when the width is not a multiple of 16:
	// the rows get a 64-byte aligned stride and are copied one by one
	stride[0] = FFALIGN(f->width * 4, 64);
	s->rgba = av_realloc(s->rgba, stride[0] * f->height);
	dst[0] = s->rgba;
	sws_scale(s->sws, (const uint8_t * const *) f->data, f->linesize, 0, f->height, dst, stride);
	for (y = 0; y < f->height; y++)
		(*env)->SetByteArrayRegion(env, pktOutput, y * f->width * 4, f->width * 4, (jbyte *) s->rgba + y * stride[0]);
	(*env)->SetIntArrayRegion(env, decoded, 0, 2, (jint[]) { f->width, f->height });
	return len;
}

/* Decodes the stream with the named decoder from the next packet on. FFMpegDemuxer passes the picture
 * size as profile and options; the decoder reads the size from the stream, so they are not used. */
JNIEXPORT void JNICALL FN(jniForceDecoder)(JNIEnv *env, jobject obj, jlong streamR, jstring codecName, jint profile, jint options)
{
	Source *s = SRC(streamR);
	const char *name;
	if (!s || !codecName)
		return;
	name = (*env)->GetStringUTFChars(env, codecName, NULL);
	s->forced = avcodec_find_decoder_by_name(name);
	(*env)->ReleaseStringUTFChars(env, codecName, name);
	avcodec_free_context(&s->dec);
}

JNIEXPORT void JNICALL FN(jniSetVideoParserEnable)(JNIEnv *env, jobject obj, jlong stream, jboolean enabled)
{
	Source *s = SRC(stream);
	if (!s)
		return;
	s->noparse = !enabled;
	if (s->fc)
		s->fc->flags = enabled ? s->fc->flags & ~AVFMT_FLAG_NOPARSE : s->fc->flags | AVFMT_FLAG_NOPARSE;
}

JNIEXPORT jboolean JNICALL FN(jniReleaseObject)(JNIEnv *env, jobject obj, jlong pointer)
{
	Source *s = SRC(pointer);
	closeSource(s);
	av_packet_free(&s->pkt);
	av_frame_free(&s->frame);
	sws_freeContext(s->sws);
	av_free(s->rgba);
	free(s->data);
	free(s->path);
	free(s);
	return JNI_TRUE;
}
