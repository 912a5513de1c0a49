/*
 * Renders QR codes with ZXing and builds a fixed-size registration poster. createQrBitmap encodes
 * text into a BitMatrix at the requested size and copies it pixel by pixel into an ARGB bitmap.
 * createPoster draws an icon on a 600 by 900 white canvas, then a column of text lines built from
 * the given account name and password, the current time and SdkConfig.wwwHost. It places a QR code
 * of that host on the right half. The result goes to AccountEventLogger.saveBitmap under a path
 * built from the storage root, the product code and the account name.
 */
package app.gamesdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.text.SimpleDateFormat;
import java.util.Hashtable;

/**
 * 二维码创建类.
 */
public class PosterMaker {

    /**
     * 二维码.
     *
     * @param content 内容
     * @param width   二维码宽度
     * @param height  二维码高度
     * @return 位图对象
     */
    public static Bitmap createQrBitmap(String content, int width, int height) {
        try {
            // Null or empty content returns null before any encoding, so callers get no bitmap in
            // that case.
            if (content == null || "".equals(content) || content.length() < 1) {
                return null;
            }
            // 配置参数
            Hashtable<EncodeHintType, Object> map = new Hashtable<EncodeHintType, Object>();
            // The UTF-8 hint lets text outside ASCII, such as Chinese, be encoded.
            map.put(EncodeHintType.CHARACTER_SET, "utf-8");
            // 生成二维矩阵,编码时指定大小,不要生成了图片以后再进行缩放,这样会模糊导致识别失败
            BitMatrix matrix = new QRCodeWriter().encode(content,
                    BarcodeFormat.QR_CODE, width, height, map);
            // 二维矩阵转为一维像素数组,也就是一直横着排了
            int[] pixels = new int[width * height];
            // The layout is row-major: module (x, y) goes to index y * width + x. For example,
            // with width 300, (10, 2) lands at 610, which matches the stride of width passed to
            // setPixels.
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    if (matrix.get(x, y)) {
                        // Set modules become opaque black, and clear ones become opaque white.
                        pixels[y * width + x] = 0xff000000;
                    } else {
                        pixels[y * width + x] = 0xffffffff;
                    }
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height,
                    Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            return bitmap;
        } catch (WriterException e) {
            e.printStackTrace();
        }
        // A WriterException from encoding is printed and gives a null result.
        return null;
    }

    /**
     * The layout runs top-down. After each line, drawY grows by the measured text height plus a
     * gap: 20 within a group, 50 between groups and 80 before the site block. The upper lines are
     * centred at (600 - text width) / 2.
     */
    public static void createPoster(Context context, final String curentUser, final String curentPwd) {
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // These indices drive the layout below: 2 and 3 are drawn in red, and 8 is both drawn as
        // text and encoded into the QR code.
        final String[] regStrings = {
                "恭喜您注册成功", "请妥善保管您的账号信息，您的账号如下：",
                "账号：" + curentUser, "密码：" + curentPwd,
                "现帐号为游客帐号，为避免帐号丢失等安全问题,",
                "建议您完善升级帐号。",
                "注册时间：" + dateFormat.format(System.currentTimeMillis()),
                "官方网站地址：", SdkConfig.wwwHost, "右边为官网二维码："};
        // getPrefixedResId adds the product code and an underscore, so the mipmap must be named
        // with that prefix before title_3xyx.
        Bitmap iconBmp = BitmapFactory.decodeResource(context.getResources(),
                ResourceUtils.getPrefixedResId(context, "mipmap", "title_3xyx"));
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE); // 设置白色
        paint.setTextSize(25);
        // This Rect is reused: each getTextBounds overwrites it for the next line, and the drawY
        // step after that line uses its height.
        Rect textSize = new Rect(); // 存放文字大小
        // 创建位图
        Bitmap posterBmp = Bitmap.createBitmap(600, 900, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(posterBmp);
        canvas.drawColor(Color.WHITE);
        // 图标
        canvas.drawBitmap(iconBmp, 5, 5, paint);

        int drawX, drawY;
        paint.setColor(Color.BLACK);
        // The icon is drawn at y 5, so the first baseline sits 100 px below its bottom edge.
        // drawText treats y as a baseline, so the text rises above it.
        drawY = iconBmp.getHeight() + 5 + 100;
        paint.getTextBounds(regStrings[0], 0, regStrings[0].length(), textSize);
        drawX = (600 - textSize.width()) / 2;
        canvas.drawText(regStrings[0], drawX, drawY, paint);
        drawY += textSize.height() + 20;
        paint.getTextBounds(regStrings[1], 0, regStrings[1].length(), textSize);
        drawX = (600 - textSize.width()) / 2;
        canvas.drawText(regStrings[1], drawX, drawY, paint);
        // The account and password lines are red, and black resumes for the notice after them.
        paint.setColor(Color.RED);
        drawY += textSize.height() + 50;
        paint.getTextBounds(regStrings[2], 0, regStrings[2].length(), textSize);
        drawX = (600 - textSize.width()) / 2;
        canvas.drawText(regStrings[2], drawX, drawY, paint); //账号
        drawY += textSize.height() + 20;
        paint.getTextBounds(regStrings[3], 0, regStrings[3].length(), textSize);
        drawX = (600 - textSize.width()) / 2;
        canvas.drawText(regStrings[3], drawX, drawY, paint); //密码
        paint.setColor(Color.BLACK);
        drawY += textSize.height() + 50;
        paint.getTextBounds(regStrings[4], 0, regStrings[4].length(), textSize);
        drawX = (600 - textSize.width()) / 2;
        canvas.drawText(regStrings[4], drawX, drawY, paint);
        drawY += textSize.height() + 20;
        paint.getTextBounds(regStrings[5], 0, regStrings[5].length(), textSize);
        drawX = (600 - textSize.width()) / 2;
        canvas.drawText(regStrings[5], drawX, drawY, paint);
        drawY += textSize.height() + 50;
        // drawBitmap takes a top edge while drawText takes a baseline, so the QR code's top lines
        // up with the baseline of the time line.
        int qrCodeY = drawY; // 二维码与注册时间同一高度
        paint.getTextBounds(regStrings[6], 0, regStrings[6].length(), textSize);
        drawX = (600 - textSize.width()) / 2;
        canvas.drawText(regStrings[6], drawX, drawY, paint);
        drawY += textSize.height() + 80;
        paint.getTextBounds(regStrings[7], 0, regStrings[7].length(), textSize);
        // From here the lines are left-aligned at x 30, which keeps them clear of the QR code
        // drawn from x 300.
        canvas.drawText(regStrings[7], 30, drawY, paint);
        drawY += textSize.height() + 20;
        paint.getTextBounds(regStrings[8], 0, regStrings[8].length(), textSize);
        canvas.drawText(regStrings[8], 30, drawY, paint);
        drawY += textSize.height() + 20;
        paint.getTextBounds(regStrings[9], 0, regStrings[9].length(), textSize);
        canvas.drawText(regStrings[9], 30, drawY, paint);
        // Its 300 size fills the right half of the poster, from x 300 to 600.
        Bitmap qrCodeBmp = createQrBitmap(regStrings[8], 300, 300);
        paint.setColor(Color.WHITE);
        canvas.drawBitmap(qrCodeBmp, 300, qrCodeY, paint);
        canvas.save();
        // The path is storage root, then product code, then account name plus .jpg, so posters for
        // the same account name use the same path.
        AccountEventLogger.saveBitmap(context, posterBmp,
                StorageUtil.getSdcardPath() + "/" + SdkConfig.productCode + "/" + curentUser + ".jpg");
    }
}
