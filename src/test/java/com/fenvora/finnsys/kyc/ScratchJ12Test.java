package com.fenvora.finnsys.kyc;

import com.fenvora.finnsys.R;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScratchJ12Test extends KycRun {
    @Test
    public void look() throws Exception {
        toVideoKyc();
        host.show();
        passCaptcha();
        tap(R.id.llUpload);
        pick("Camera");
        cameraTakesPicture();
        tap(R.id.rlProceed);
        host.show();
        tap(R.id.rlProceed);
        tap(R.id.llUploadFront);
        pick("Camera");
        cameraTakesPicture();
        tap(R.id.llUploadBack);
        pick("Camera");
        cameraTakesPicture();
        tap(R.id.rlProceed);
        host.show();
        tap(R.id.rlProceed);
        tapInDialog("Yes, This is correct!");
        host.show();
    }
}
