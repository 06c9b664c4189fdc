package com.pelderen.livewallpaper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

import javax.microedition.khronos.opengles.GL10;

/**
 * Сохраняет изображение в кеш в виде ARGB файла и позволяет загрузить данное изображение в текстуру
 */
public class CachedImages {

    // Контекст приложения
    protected static Context mContext;
    // Worker, выполняющий закачку в фоне
    protected static Worker mWorker;
    // Индекс ссылки в массиве ссылок, соответствующей скачиваемому изображению
    protected static int mIndex;
    // Список ссылок на скачиваемые изображения
    protected static String[] mUrls;
    // Приоритет каждого скачиваемого изображения
    protected static Picasso.Priority mPriority;

    /**
     * Берет Files местоположение полноразмерного файла в кешэ
     *
     * @param url E.g "http://images.example/sample.jpg"
     * @return файл для полноразмерной картинки
     */
    public static File getFile(String url) {
        // Cache names come from String.hashCode, so two urls with the same hash share one file.
        return new File(mContext.getFilesDir(), Integer.toString(url.hashCode()) + ".image");
    }

    /**
     * Берет Files местоположение уменьшенного файла в кешэ
     *
     * @param url E.g "http://images.example/sample.jpg"
     * @return файл для уменьшенной картинки
     */
    public static File getFilePreview(String url) {
        return new File(mContext.getFilesDir(), Integer.toString(url.hashCode()) + ".thumbnail");
    }

    /**
     * Сохраняет битмап в файл
     *
     * @param file   файл для сохранения
     * @param bitmap битмап
     */
    public static void saveBitmap(File file, Bitmap bitmap) {
        // File layout: width*height*4 pixel bytes, then width and height as two big-endian ints in
        // the last 8 bytes. E.g. a 100x50 bitmap gives 20000 + 8 = 20008 bytes. The 4 bytes per
        // pixel assumes a 32-bit bitmap config.
        int size = bitmap.getWidth() * bitmap.getHeight() * 4 + 8;
        ByteBuffer data = ByteBuffer.allocate(size);
        // Pixels must go first: copyPixelsToBuffer writes from position 0 and advances the
        // position, so the size ints land right after them.
        bitmap.copyPixelsToBuffer(data);
        data.putInt(bitmap.getWidth());
        data.putInt(bitmap.getHeight());
        // Rewind so the channel writes from byte 0; without it nothing would be written.
        data.rewind();
        try (FileChannel wChannel = new FileOutputStream(file, false).getChannel()) {
            wChannel.write(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Перекрашивает картинку
     *
     * @param src    файл с исходными данными
     * @param dst    файл для сохранения результатов
     * @param h      угол цвета
     * @param s      сила насыщенности
     * @param v      общая яркость
     */
    public static void hueTransform(File src, File dst, float h, float s, float v) {
        float mat[] = new float[9];
        float pi = (float) Math.PI;
        // h is in degrees; vsu and vsw are the cosine and sine parts of the hue rotation scaled by
        // v and s. With h = 0, s = 1, v = 1 the matrix is close to identity.
        float vsu = v * s * (float) Math.cos(h * pi / 180);
        float vsw = v * s * (float) Math.sin(h * pi / 180);
        mat[0] = (.299f * v) + (.701f * vsu) + (.168f * vsw);
        mat[3] = (.587f * v) - (.587f * vsu) + (.330f * vsw);
        mat[6] = (.114f * v) - (.114f * vsu) - (.497f * vsw);
        mat[1] = (.299f * v) - (.299f * vsu) - (.328f * vsw);
        mat[4] = (.587f * v) + (.413f * vsu) + (.035f * vsw);
        mat[7] = (.114f * v) - (.114f * vsu) + (.292f * vsw);
        mat[2] = (.299f * v) - (.300f * vsu) + (1.25f * vsw);
        mat[5] = (.587f * v) - (.588f * vsu) - (1.05f * vsw);
        mat[8] = (.114f * v) + (.886f * vsu) - (.203f * vsw);
        ByteBuffer dstBuffer;
        try {
            FileChannel.MapMode mapFileMode = FileChannel.MapMode.READ_ONLY;
            FileInputStream fileInputStream = new FileInputStream(src);
            FileChannel rChannel = fileInputStream.getChannel();
            MappedByteBuffer mappedByteBuffer = rChannel.map(mapFileMode, 0, rChannel.size());
            rChannel.close();
            // The source must be in the format written by saveBitmap; the size trailer is read
            // before rewinding to the pixels.
            mappedByteBuffer.position((int) (src.length() - 8));
            int width = mappedByteBuffer.getInt();
            int height = mappedByteBuffer.getInt();
            mappedByteBuffer.position(0);
            dstBuffer = ByteBuffer.allocate(width * height * 4 + 8);
            float newR, newG, newB;
            for (int i = 0; i < height; i++) {
                for (int j = 0; j < width; j++) {
                    // Each pixel is read as a big-endian int, so the first stored byte (red in an
                    // RGBA byte buffer) lands in the top 8 bits.
                    int color = mappedByteBuffer.getInt();
                    float r = (color >> 24) & 0xff;
                    float g = (color >> 16) & 0xff;
                    float b = (color >> 8) & 0xff;
                    // mat is applied column-wise: mat[0], mat[3], mat[6] weigh r, g, b for the new
                    // red, and so on.
                    newR = mat[0] * r + mat[3] * g + mat[6] * b;
                    newG = mat[1] * r + mat[4] * g + mat[7] * b;
                    newB = mat[2] * r + mat[5] * g + mat[8] * b;
                    if (newR > 255)
                        newR = 255;
                    if (newR < 0)
                        newR = 0;
                    if (newG > 255)
                        newG = 255;
                    if (newG < 0)
                        newG = 0;
                    if (newB > 255)
                        newB = 255;
                    if (newB < 0)
                        newB = 0;
                    // Alpha is always written as 255, so transparency from the source is dropped.
                    // Clamping above keeps each channel in 0..255 before the cast and shift.
                    color = ((int) newR << 24) | ((int) newG << 16)
                            | ((int) newB << 8) | 255;
                    dstBuffer.putInt(color);
                }
            }
            // Trailer matches saveBitmap so the result can be read by the same loaders.
            dstBuffer.putInt(width);
            dstBuffer.putInt(height);
            dstBuffer.rewind();
            try (FileChannel wChannel = new FileOutputStream(dst, false).getChannel()) {
                wChannel.write(dstBuffer);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Сохраняет данные из ресурса
     *
     * @param file    файл для сохранения данных
     * @param resId   идентификатор ресурса
     */
    public static void saveResource(File file, @DrawableRes int resId) {
        // The resource must be a BitmapDrawable, otherwise the cast throws ClassCastException.
        Drawable defaultDrawable = mContext.getResources().getDrawable(resId);
        Bitmap bitmap = ((BitmapDrawable) defaultDrawable).getBitmap();
        saveBitmap(file, bitmap);
    }

    /**
     * Инициализация
     * @param context контекст
     */
    public static void init(Context context) {
        // Must be called before any other method, since they all use mContext.
        mContext = context;
    }

    /**
     * Функция скачивает список картинок в фоне, пропуская уже сохраненные
     *
     * @param urls             ссылки на скачиваемые файлы
     * @param firstUrlPriority  приоритет первой картинки в списке
     * @param priority         приоритет остальных картинок
     * @return                 состояние скачивания:
     *                         true если скачивание запущено или не требуется,
     *                         false если уже идет другое скачивание
     */
    public static boolean download(String[] urls, Picasso.Priority firstUrlPriority, Picasso.Priority priority) {
        // Only one download run at a time; a second call while mWorker is set returns false and
        // leaves the current list alone.
        if (mWorker == null) {
            mUrls = urls;
            mPriority = priority;
            mIndex = 0;
            File file = getFile(mUrls[mIndex]);
            // Skips URLs whose full-size file already exists. The check on getFile happens before
            // the bound test, which relies on urls being non-empty; an empty array throws here.
            while (file.exists() && mIndex < mUrls.length) {
                mIndex++;
                if (mIndex < mUrls.length) {
                    file = getFile(mUrls[mIndex]);
                }
            }
            // If every file already exists, no worker is started and true is still returned.
            if (mIndex < mUrls.length) {
                mWorker = new Worker();
                // Only the first missing image uses firstUrlPriority; the rest are queued one by
                // one by Worker with mPriority.
                Picasso.with(mContext).load(mUrls[mIndex]).priority(firstUrlPriority).into(mWorker);
                return true;
            }
            return true;
        }
        return false;
    }

    /**
     * Сохраняет изображение в кеш
     *
     * @param url ссылка на скачиваемое изображение
     * @param bitmap битмап для сохранения
     * @see        CachedImages#saveBitmap(File, Bitmap)
     */
    public static void saveToCache(String url, Bitmap bitmap) {
        File file = getFile(url);
        if (!file.exists()) {
            saveBitmap(file, bitmap);
        }
    }

    /**
     * Удаляет изображение из кэша
     *
     * @param url ссылка на скачиваемое изображение
     */
    public static void removeFromCache(String url) {
        File file = getFile(url);
        file.delete();
        getFilePreview(url).delete();
        // Preview files for hue variants are keyed by the url with a suffix, so they must be
        // deleted by the same suffixed names.
        getFilePreview(url + "_brightHue").delete();
        getFilePreview(url + "_grayHue").delete();
    }

    /**
     * Проверяет состояние скачивания
     *
     * @return true если в данный момент создана активность по скачиванию файлов,
     *         false если в данный момент файлы не скачиваются
     */
    public static boolean isWorking() {
        return mWorker != null;
    }

    /**
     * Загружает данные из файла в заданную текстуру
     *
     * @param gl               интерфейс OpenGL ES
     * @param targetTexture    текстура для заполнения
     * @param file             файл с исходными данными
     * @param addressModeS     режим адресации по оси S
     * @param addressModeT     режим адресации по оси T
     */
    public static void fillGlTextureFromFile(GL10 gl, int targetTexture, File file, int addressModeS, int addressModeT) {
        try {
            FileChannel.MapMode mapFileMode = FileChannel.MapMode.READ_ONLY;
            FileInputStream fileInputStream = new FileInputStream(file);
            FileChannel rChannel = fileInputStream.getChannel();
            MappedByteBuffer mappedByteBuffer = rChannel.map(mapFileMode, 0, rChannel.size());
            rChannel.close();
            // Width and height are read from the last 8 bytes, so a file shorter than 8 bytes
            // makes this position negative and throws, which is caught and printed.
            mappedByteBuffer.position((int) (file.length() - 8));
            int width = mappedByteBuffer.getInt();
            int height = mappedByteBuffer.getInt();
            // Setting the position to the pixel end and flipping makes the limit exclude the
            // trailing size ints and resets the position to 0, so GL reads only pixel data.
            mappedByteBuffer.position((int) (file.length() - 8));
            mappedByteBuffer.flip();
            gl.glBindTexture(GL10.GL_TEXTURE_2D, targetTexture);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D,
                    GL10.GL_TEXTURE_WRAP_S,
                    addressModeS);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D,
                    GL10.GL_TEXTURE_WRAP_T,
                    addressModeT);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D,
                    GL10.GL_TEXTURE_MAG_FILTER,
                    GL10.GL_LINEAR);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D,
                    GL10.GL_TEXTURE_MIN_FILTER,
                    GL10.GL_LINEAR);
            gl.glTexImage2D(GL10.GL_TEXTURE_2D,
                    0,
                    GL10.GL_RGBA,
                    width,
                    height,
                    0,
                    GL10.GL_RGBA,
                    GL10.GL_UNSIGNED_BYTE,
                    mappedByteBuffer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null if an IOException occurs while reading; the file must be in the saveBitmap
     * format.
     */
    @Nullable
    public static Bitmap getBitmapFromFile(File file) {
        Bitmap bitmap = null;
        try {
            FileChannel.MapMode mapFileMode = FileChannel.MapMode.READ_ONLY;
            FileInputStream fileInputStream = new FileInputStream(file);
            FileChannel rChannel = fileInputStream.getChannel();
            MappedByteBuffer mappedByteBuffer = rChannel.map(mapFileMode, 0, rChannel.size());
            rChannel.close();
            mappedByteBuffer.position((int) (file.length() - 8));
            int width = mappedByteBuffer.getInt();
            int height = mappedByteBuffer.getInt();
            // Same flip as in fillGlTextureFromFile so the trailer is not copied as pixels.
            mappedByteBuffer.position((int) (file.length() - 8));
            mappedByteBuffer.flip();
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.copyPixelsFromBuffer(mappedByteBuffer);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Класс закачивает данные в фоне
     */
    static class Worker implements Target {

        /**
         * Метод задает следующую картинку для скачивания
         *
         * @return состояние в данный момент:
         *         false если скачивать больше нечего,
         *         true если операция скачивания все еще продолжается
         */
        protected boolean downloadNext() {
            // Files that already exist are not skipped here, unlike in download; onBitmapLoaded
            // decides whether to rewrite them.
            mIndex++;
            if (mIndex == mUrls.length) {
                return false;
            }
            String url = mUrls[mIndex];
            Picasso.with(mContext).load(url).priority(mPriority).into(this);
            return true;
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            File file = getFile(mUrls[mIndex]);
            int size = bitmap.getWidth() * bitmap.getHeight() * 4 + 8;
            // Rewrites the file when it is missing or its length does not match the expected size
            // for this bitmap, e.g. after a partial write.
            if (!file.exists() || (file.length() != size)) {
                saveBitmap(file, bitmap);
            }
            // When the list is exhausted the static state is cleared so isWorking returns false
            // and download can start again.
            if (!downloadNext()) {
                mWorker = null;
                mUrls = null;
            }
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            // A failed image is skipped and the run moves on; its file is not created.
            if (!downloadNext()) {
                mWorker = null;
                mUrls = null;
            }
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {

        }
    }
}
