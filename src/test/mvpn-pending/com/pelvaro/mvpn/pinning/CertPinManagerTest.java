package com.pelvaro.mvpn.pinning;

import static org.junit.Assert.assertThrows;

import android.util.Base64;

import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import okhttp3.tls.HeldCertificate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CertPinManagerTest {

    @Test
    public void pinnedKeyServesItsHostsAndWildcardDomainOnly() throws Exception {
        Certificate[] chain = {new HeldCertificate.Builder().build().certificate()};
        HashMap<String, ArrayList<String>> pins = new HashMap<>();
        pins.put(Base64.encodeToString(chain[0].getPublicKey().getEncoded(), Base64.DEFAULT),
                new ArrayList<>(Arrays.asList("gw.example", "*.corp.example")));
        CertPinManager pinning = CertPinManager.getInstance();
        pinning.configure(pins, true);

        pinning.validateServerKey("GW.example", chain);
        pinning.validateServerKey("wiki.corp.example", chain);
        assertThrows(CertificateException.class, () -> pinning.validateServerKey("other.example", chain));
        Certificate[] otherKey = {new HeldCertificate.Builder().build().certificate()};
        assertThrows(CertificateException.class, () -> pinning.validateServerKey("gw.example", otherKey));

        pinning.configure(null, false);
        pinning.validateServerKey("other.example", otherKey);
    }
}
