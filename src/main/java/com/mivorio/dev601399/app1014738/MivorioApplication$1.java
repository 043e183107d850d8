package com.mivorio.dev601399.app1014738;

import android.graphics.drawable.ColorDrawable;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentForm$3;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

/**
 * Consent form callbacks that record the chosen ad personalization on the application.
 */
final class MivorioApplication$1 extends ConsentFormListener
{
    final MivorioApplication application;

    MivorioApplication$1(MivorioApplication send) {
        this.application = send;
    }

    @Override
    public final void a()
    {
        ConsentForm consentForm = application.consentForm;
        // The form is shown only when it has loaded and the ConsentInformation check is false;
        // otherwise listener.b() is called.
        if (consentForm.loadState != ConsentForm.LoadState.LOADED || ConsentInformation.a(consentForm.context).b())
        {
            consentForm.listener.b();
        }
        else
        {
            // -1 is MATCH_PARENT for both sizes; colour 0 gives a transparent background.
            consentForm.dialog.getWindow().setLayout(-1, -1);
            consentForm.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            consentForm.dialog.setOnShowListener(new ConsentForm$3(consentForm));
            consentForm.dialog.show();
            // If show() did not display the dialog, report through listener.b() just as for an
            // unloaded form.
            if (!consentForm.dialog.isShowing())
            {
                consentForm.listener.b();
            }
        }
    }


    @Override
    public final void a(ConsentStatus ans)
    {
        // Any status other than PERSONALIZED, such as NON_PERSONALIZED or UNKNOWN, turns
        // personalized ads off.
        application.personalizedAds = ans.equals(ConsentStatus.PERSONALIZED);
    }

    @Override
    public final void b()
    {
        application.personalizedAds = false;
    }

}
