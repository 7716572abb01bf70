/*
 * Shows an avatar in a scene2d Image, taking the picture from a locally stored copy when the
 * dialogs object has one and otherwise downloading it with an HTTP GET. Decoding and texture
 * creation run on the render thread through postRunnable. A result is applied only while the
 * Image's name still equals the URL, so a late answer for an Image now meant for another URL is
 * not shown. A successful download is then stored through putAvatar.
 */
package app.ui2;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.TextureData;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.net.HttpStatus;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Base64Coder;
import com.badlogic.gdx.utils.GdxRuntimeException;

import com.pelmelin.MainGame;

public class AvatarLoader implements Net.HttpResponseListener {
    Image image;
    String url;
    /**
     * mask chooses whether the picture is cut to the mask's alpha. cacheAvatar makes a successful
     * download also pass its texture, and its raw bytes as Base64, to the app controller and
     * connection.
     */
    boolean mask, cacheAvatar;
    Net.HttpRequest request;
    public AvatarLoader(Image image, boolean mask, boolean cacheAvatar) {
        this.image = image;
        this.mask = mask;
        this.cacheAvatar = cacheAvatar;
    }

    public void load(final String url) {
        final MainGame app = (MainGame) Gdx.app.getApplicationListener();
        // With a local copy the network is skipped, and the texture work is posted to the render
        // thread because GL textures must be created there.
        if (app.getDialogs().hasAvatar(url, false)) {
            try{
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        app.getAvatarCache().addAvatar(url, app.getDialogs().loadPixmap(url), mask);
                        if(url.equals(image.getName())) {
                            image.setDrawable(app.getAvatarCache().get(url, mask).getDrawable());
                            image.setVisible(true);
                            Gdx.graphics.requestRendering();
                        }
                    }
                });
            }
            catch (Exception e) {
                // If posting the runnable throws, the loader downloads the image instead.
                request = new Net.HttpRequest(Net.HttpMethods.GET);
                this.url = url;
                request.setUrl(url);
                request.setContent(null);
                Gdx.net.sendHttpRequest(request, this);
            }
        } else {
            request = new Net.HttpRequest(Net.HttpMethods.GET);
            this.url = url;
            request.setUrl(url);
            request.setContent(null);
            request.setTimeOut(5000);
            Gdx.net.sendHttpRequest(request, this);
        }
    }

    /**
     * Returns a new pixmap the size of the mask, which the caller then owns. The source is
     * stretched to that size, and each pixel keeps its red, green and blue but takes the mask's
     * alpha, so a pixel (1, 0, 0, 1) under mask alpha 0 becomes fully transparent. The input
     * pixmap is not disposed here.
     */
    Pixmap applyMask(Pixmap pixmap) {
        Texture maskTexture = new Texture(Gdx.files.internal("data/general_textures/ava_mask_100x100.png"));
        TextureData textureData = maskTexture.getTextureData();
        // The mask texture's data is prepared and consumed as a pixmap so its pixels can be read
        // on the CPU.
        textureData.prepare();
        Pixmap mask = textureData.consumePixmap();
        mask.setFilter(Pixmap.Filter.BiLinear);
        mask.setBlending(Pixmap.Blending.None);

        Pixmap resultPixmap = new Pixmap(mask.getWidth(), mask.getHeight(), Pixmap.Format.RGBA8888);

        Pixmap resizedPixmap = new Pixmap(mask.getWidth(), mask.getHeight(), Pixmap.Format.RGBA8888);
        resizedPixmap.drawPixmap(pixmap, 0, 0, pixmap.getWidth(), pixmap.getHeight(), 0, 0, resizedPixmap.getWidth(), resizedPixmap.getHeight());

        for (int i = 0; i < mask.getWidth(); i++) {
            for (int j = 0; j < mask.getHeight(); j++) {
                Color resultColor;
                Color srcColor = new Color(resizedPixmap.getPixel(i, j));
                Color maskColor = new Color(mask.getPixel(i, j));
                resultColor = new Color(srcColor.r, srcColor.g, srcColor.b, maskColor.a);
                resultPixmap.drawPixel(i, j, Color.rgba8888(resultColor));
            }
        }
        mask.dispose();
        resizedPixmap.dispose();
        maskTexture.dispose();
        return resultPixmap;
    }

    @Override
    public void handleHttpResponse(Net.HttpResponse httpResponse) {
        // Any status other than 200 is dropped, and the image stays as it was.
        if(httpResponse.getStatus().getStatusCode() != HttpStatus.SC_OK) {
            return;
        }
        // The body is read here in the listener callback and captured by the runnable that runs on
        // the render thread.
        final byte[] bytes = httpResponse.getResult();
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                try {
                    // Bytes that do not decode as an image throw GdxRuntimeException, which the
                    // catch below handles.
                    Pixmap pixmap = new Pixmap(bytes, 0, bytes.length);
                    // The masked texture is built without mipmaps and the unmasked one with
                    // mipmaps.
                    Texture texture = mask ? new Texture(applyMask(pixmap)) : new Texture(pixmap, true);
                    if(url.equals(image.getName())) {
                        image.setDrawable(new TextureRegionDrawable(new TextureRegion(texture)));
                        image.setVisible(true);
                        Gdx.graphics.requestRendering();
                    }
                    if(cacheAvatar) {
                        ((MainGame)Gdx.app.getApplicationListener()).getAppController().setAvatarLoaded(true);
                        ((MainGame)Gdx.app.getApplicationListener()).getAppController().setAvatarTexture(texture);
                        ((MainGame)Gdx.app.getApplicationListener()).getConnection().avatarBase64 = String.valueOf(Base64Coder.encode(bytes));
                    }

                    ((MainGame)Gdx.app.getApplicationListener()).getDialogs().putAvatar(url, pixmap, false, false);
                } catch (GdxRuntimeException e) {
                    // A decode failure starts load again for the same URL only when a saved file
                    // exists, so it is read from there rather than downloaded once more.
                    if (((MainGame)Gdx.app.getApplicationListener()).getDialogs().hasAvatar(url, false)) {
                        load(url);
                    }
                }
            }
        });

    }

    /**
     * Network failures and cancellations do nothing, so the image keeps its current drawable.
     */
    @Override
    public void failed(Throwable t) {

    }

    @Override
    public void cancelled() {

    }
}
