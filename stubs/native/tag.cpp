/* Stand-in for the "tag" JNI library of metadata.NativeMetadata and metadata.NativeMetadataMP4, on Debian's TagLib (FileRef). */
#include <jni.h>
#include <taglib/fileref.h>
#include <taglib/tag.h>
#include <taglib/mpegfile.h>
#include <taglib/wavfile.h>
#include <taglib/aifffile.h>
#include <taglib/flacfile.h>
#include <taglib/flacpicture.h>
#include <taglib/mp4file.h>
#include <taglib/xiphcomment.h>
#include <taglib/id3v2tag.h>
#include <taglib/attachedpictureframe.h>
#include "handles.h"

using namespace TagLib;

/* FileRef knows raw ADTS .aac files by no extension; they open as MPEG files, which carry the ID3v2 tag. */
class AacResolver : public FileRef::FileTypeResolver
{
public:
    File *createFile(FileName name, bool readProperties, AudioProperties::ReadStyle style) const
    {
        String path(name);
        if (path.size() > 4 && path.substr(path.size() - 4).upper() == ".AAC")
            return new MPEG::File(name, readProperties, style);
        return NULL;
    }
};

static const FileRef::FileTypeResolver *aac_resolver = FileRef::addFileTypeResolver(new AacResolver);

static FileRef *open_ref(JNIEnv *env, jstring path)
{
    const char *p = env->GetStringUTFChars(path, NULL);
    FileRef *ref = new FileRef(p);
    env->ReleaseStringUTFChars(path, p);
    if (ref->isNull() || !ref->tag()) {
        delete ref;
        return NULL;
    }
    return ref;
}

/* Tag text goes through UTF-16, so characters outside the BMP survive; an absent field is "". */
static jstring to_java(JNIEnv *env, const String &s)
{
    ByteVector v = s.data(String::UTF16LE);
    return env->NewString(reinterpret_cast<const jchar *>(v.data()), v.size() / 2);
}

static String from_java(JNIEnv *env, jstring s)
{
    const jchar *c = env->GetStringChars(s, NULL);
    String r(ByteVector(reinterpret_cast<const char *>(c), env->GetStringLength(s) * 2), String::UTF16LE);
    env->ReleaseStringChars(s, c);
    return r;
}

/* The ID3v2 tag of MPEG (and raw AAC), WAV and AIFF files, made when create is set; otherwise NULL. */
static ID3v2::Tag *id3v2(File *f, bool create)
{
    if (MPEG::File *m = dynamic_cast<MPEG::File *>(f))
        return create || m->hasID3v2Tag() ? m->ID3v2Tag(create) : NULL;
    if (RIFF::WAV::File *w = dynamic_cast<RIFF::WAV::File *>(f))
        return w->ID3v2Tag();
    if (RIFF::AIFF::File *a = dynamic_cast<RIFF::AIFF::File *>(f))
        return a->tag();
    return NULL;
}

/* Bytes of the front cover, or else of the first picture; NULL when there is none. */
static jbyteArray album_art(JNIEnv *env, FileRef *ref)
{
    ByteVector data;
    File *f = ref->file();
    if (ID3v2::Tag *id3 = id3v2(f, false)) {
        const ID3v2::FrameList &frames = id3->frameList("APIC");
        for (ID3v2::FrameList::ConstIterator it = frames.begin(); it != frames.end(); ++it) {
            ID3v2::AttachedPictureFrame *pic = dynamic_cast<ID3v2::AttachedPictureFrame *>(*it);
            if (pic && (data.isEmpty() || pic->type() == ID3v2::AttachedPictureFrame::FrontCover))
                data = pic->picture();
        }
    } else if (MP4::File *m = dynamic_cast<MP4::File *>(f)) {
        MP4::CoverArtList covers = m->tag()->item("covr").toCoverArtList();
        if (!covers.isEmpty())
            data = covers.front().data();
    } else {
        List<FLAC::Picture *> pics;
        if (FLAC::File *fl = dynamic_cast<FLAC::File *>(f))
            pics = fl->pictureList();
        else if (Ogg::XiphComment *x = dynamic_cast<Ogg::XiphComment *>(f->tag()))
            pics = x->pictureList();
        for (List<FLAC::Picture *>::ConstIterator it = pics.begin(); it != pics.end(); ++it)
            if (data.isEmpty() || (*it)->type() == FLAC::Picture::FrontCover)
                data = (*it)->data();
    }
    if (data.isEmpty())
        return NULL;
    jbyteArray arr = env->NewByteArray(data.size());
    env->SetByteArrayRegion(arr, 0, data.size(), reinterpret_cast<const jbyte *>(data.data()));
    return arr;
}

/* Replaces the pictures with one front cover; the MIME type comes from the PNG or JPEG magic bytes. */
static void set_album_art(JNIEnv *env, FileRef *ref, jbyteArray arr)
{
    ByteVector data(env->GetArrayLength(arr), 0);
    env->GetByteArrayRegion(arr, 0, data.size(), reinterpret_cast<jbyte *>(data.data()));
    bool png = data.startsWith("\x89PNG");
    String mime = png ? "image/png" : "image/jpeg";
    File *f = ref->file();
    if (ID3v2::Tag *id3 = id3v2(f, true)) {
        id3->removeFrames("APIC");
        ID3v2::AttachedPictureFrame *pic = new ID3v2::AttachedPictureFrame;
        pic->setMimeType(mime);
        pic->setType(ID3v2::AttachedPictureFrame::FrontCover);
        pic->setPicture(data);
        id3->addFrame(pic);
    } else if (MP4::File *m = dynamic_cast<MP4::File *>(f)) {
        MP4::CoverArtList covers;
        covers.append(MP4::CoverArt(png ? MP4::CoverArt::PNG : MP4::CoverArt::JPEG, data));
        m->tag()->setItem("covr", covers);
    } else {
        FLAC::Picture *pic = new FLAC::Picture;
        pic->setMimeType(mime);
        pic->setType(FLAC::Picture::FrontCover);
        pic->setData(data);
        if (FLAC::File *fl = dynamic_cast<FLAC::File *>(f)) {
            fl->removePictures();
            fl->addPicture(pic);
        } else if (Ogg::XiphComment *x = dynamic_cast<Ogg::XiphComment *>(f->tag())) {
            x->removeAllPictures();
            x->addPicture(pic);
        } else {
            delete pic;
        }
    }
}

static FileRef *ref_of(jint handle)
{
    return static_cast<FileRef *>(handle_get(handle));
}

#define REF(h) reinterpret_cast<FileRef *>(h)

extern "C" {

/* NativeMetadata: the handle is the FileRef pointer. */

JNIEXPORT jlong JNICALL Java_com_ixvovio_metadata_NativeMetadata_open(JNIEnv *env, jobject, jstring path)
{
    return reinterpret_cast<jlong>(open_ref(env, path));
}

JNIEXPORT jboolean JNICALL Java_com_ixvovio_metadata_NativeMetadata_save(JNIEnv *, jobject, jlong h)
{
    return REF(h)->save();
}

JNIEXPORT void JNICALL Java_com_ixvovio_metadata_NativeMetadata_close(JNIEnv *, jobject, jlong h)
{
    delete REF(h);
}

JNIEXPORT jstring JNICALL Java_com_ixvovio_metadata_NativeMetadata_getAlbum(JNIEnv *env, jobject, jlong h)
{
    return to_java(env, REF(h)->tag()->album());
}

JNIEXPORT jstring JNICALL Java_com_ixvovio_metadata_NativeMetadata_getArtist(JNIEnv *env, jobject, jlong h)
{
    return to_java(env, REF(h)->tag()->artist());
}

JNIEXPORT jstring JNICALL Java_com_ixvovio_metadata_NativeMetadata_getComment(JNIEnv *env, jobject, jlong h)
{
    return to_java(env, REF(h)->tag()->comment());
}

JNIEXPORT jstring JNICALL Java_com_ixvovio_metadata_NativeMetadata_getGenre(JNIEnv *env, jobject, jlong h)
{
    return to_java(env, REF(h)->tag()->genre());
}

JNIEXPORT jstring JNICALL Java_com_ixvovio_metadata_NativeMetadata_getTitle(JNIEnv *env, jobject, jlong h)
{
    return to_java(env, REF(h)->tag()->title());
}

JNIEXPORT jint JNICALL Java_com_ixvovio_metadata_NativeMetadata_getTrack(JNIEnv *, jobject, jlong h)
{
    return REF(h)->tag()->track();
}

JNIEXPORT jint JNICALL Java_com_ixvovio_metadata_NativeMetadata_getYear(JNIEnv *, jobject, jlong h)
{
    return REF(h)->tag()->year();
}

JNIEXPORT jbyteArray JNICALL Java_com_ixvovio_metadata_NativeMetadata_getAlbumArt(JNIEnv *env, jobject, jlong h)
{
    return album_art(env, REF(h));
}

/* In kbit/s, 0 when unknown. */
JNIEXPORT jint JNICALL Java_com_ixvovio_metadata_NativeMetadata_getBitrate(JNIEnv *, jobject, jlong h)
{
    AudioProperties *props = REF(h)->audioProperties();
    return props ? props->bitrate() : 0;
}

JNIEXPORT void JNICALL Java_com_ixvovio_metadata_NativeMetadata_setAlbum(JNIEnv *env, jobject, jlong h, jstring s)
{
    REF(h)->tag()->setAlbum(from_java(env, s));
}

JNIEXPORT void JNICALL Java_com_ixvovio_metadata_NativeMetadata_setArtist(JNIEnv *env, jobject, jlong h, jstring s)
{
    REF(h)->tag()->setArtist(from_java(env, s));
}

JNIEXPORT void JNICALL Java_com_ixvovio_metadata_NativeMetadata_setComment(JNIEnv *env, jobject, jlong h, jstring s)
{
    REF(h)->tag()->setComment(from_java(env, s));
}

JNIEXPORT void JNICALL Java_com_ixvovio_metadata_NativeMetadata_setGenre(JNIEnv *env, jobject, jlong h, jstring s)
{
    REF(h)->tag()->setGenre(from_java(env, s));
}

JNIEXPORT void JNICALL Java_com_ixvovio_metadata_NativeMetadata_setTitle(JNIEnv *env, jobject, jlong h, jstring s)
{
    REF(h)->tag()->setTitle(from_java(env, s));
}

JNIEXPORT void JNICALL Java_com_ixvovio_metadata_NativeMetadata_setTrack(JNIEnv *, jobject, jlong h, jint track)
{
    REF(h)->tag()->setTrack(track);
}

JNIEXPORT void JNICALL Java_com_ixvovio_metadata_NativeMetadata_setYear(JNIEnv *, jobject, jlong h, jint year)
{
    REF(h)->tag()->setYear(year);
}

JNIEXPORT void JNICALL Java_com_ixvovio_metadata_NativeMetadata_setAlbumArt(JNIEnv *env, jobject, jlong h, jbyteArray data)
{
    set_album_art(env, REF(h), data);
}

/* NativeMetadataMP4: the same through the int handle table; getAlbumArt gets the handle widened to long. */

JNIEXPORT jint JNICALL Java_com_ixvovio_metadata_NativeMetadataMP4_open(JNIEnv *env, jobject, jstring path)
{
    FileRef *ref = open_ref(env, path);
    if (!ref)
        return 0;
    int h = handle_put(ref);
    if (!h)
        delete ref;
    return h;
}

JNIEXPORT jboolean JNICALL Java_com_ixvovio_metadata_NativeMetadataMP4_save(JNIEnv *, jobject, jint h)
{
    return ref_of(h)->save();
}

JNIEXPORT void JNICALL Java_com_ixvovio_metadata_NativeMetadataMP4_close(JNIEnv *, jobject, jint h)
{
    delete static_cast<FileRef *>(handle_take(h));
}

JNIEXPORT jstring JNICALL Java_com_ixvovio_metadata_NativeMetadataMP4_getAlbum(JNIEnv *env, jobject, jint h)
{
    return to_java(env, ref_of(h)->tag()->album());
}

JNIEXPORT jstring JNICALL Java_com_ixvovio_metadata_NativeMetadataMP4_getArtist(JNIEnv *env, jobject, jint h)
{
    return to_java(env, ref_of(h)->tag()->artist());
}

JNIEXPORT jstring JNICALL Java_com_ixvovio_metadata_NativeMetadataMP4_getComment(JNIEnv *env, jobject, jint h)
{
    return to_java(env, ref_of(h)->tag()->comment());
}

JNIEXPORT jstring JNICALL Java_com_ixvovio_metadata_NativeMetadataMP4_getGenre(JNIEnv *env, jobject, jint h)
{
    return to_java(env, ref_of(h)->tag()->genre());
}

JNIEXPORT jstring JNICALL Java_com_ixvovio_metadata_NativeMetadataMP4_getTitle(JNIEnv *env, jobject, jint h)
{
    return to_java(env, ref_of(h)->tag()->title());
}

JNIEXPORT jint JNICALL Java_com_ixvovio_metadata_NativeMetadataMP4_getTrack(JNIEnv *, jobject, jint h)
{
    return ref_of(h)->tag()->track();
}

JNIEXPORT jint JNICALL Java_com_ixvovio_metadata_NativeMetadataMP4_getYear(JNIEnv *, jobject, jint h)
{
    return ref_of(h)->tag()->year();
}

JNIEXPORT jbyteArray JNICALL Java_com_ixvovio_metadata_NativeMetadataMP4_getAlbumArt(JNIEnv *env, jobject, jlong h)
{
    return album_art(env, ref_of((jint) h));
}

JNIEXPORT void JNICALL Java_com_ixvovio_metadata_NativeMetadataMP4_setAlbum(JNIEnv *env, jobject, jint h, jstring s)
{
    ref_of(h)->tag()->setAlbum(from_java(env, s));
}

JNIEXPORT void JNICALL Java_com_ixvovio_metadata_NativeMetadataMP4_setArtist(JNIEnv *env, jobject, jint h, jstring s)
{
    ref_of(h)->tag()->setArtist(from_java(env, s));
}

JNIEXPORT void JNICALL Java_com_ixvovio_metadata_NativeMetadataMP4_setComment(JNIEnv *env, jobject, jint h, jstring s)
{
    ref_of(h)->tag()->setComment(from_java(env, s));
}

JNIEXPORT void JNICALL Java_com_ixvovio_metadata_NativeMetadataMP4_setGenre(JNIEnv *env, jobject, jint h, jstring s)
{
    ref_of(h)->tag()->setGenre(from_java(env, s));
}

JNIEXPORT void JNICALL Java_com_ixvovio_metadata_NativeMetadataMP4_setTitle(JNIEnv *env, jobject, jint h, jstring s)
{
    ref_of(h)->tag()->setTitle(from_java(env, s));
}

JNIEXPORT void JNICALL Java_com_ixvovio_metadata_NativeMetadataMP4_setTrack(JNIEnv *, jobject, jint h, jint track)
{
    ref_of(h)->tag()->setTrack(track);
}

JNIEXPORT void JNICALL Java_com_ixvovio_metadata_NativeMetadataMP4_setYear(JNIEnv *, jobject, jint h, jint year)
{
    ref_of(h)->tag()->setYear(year);
}

}
