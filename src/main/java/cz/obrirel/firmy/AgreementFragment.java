/*
 * Shows the agreement text and passes a tap on the accept button to the host UserPremiseActivity.
 * The text is read only in onCreateView, so setAgreementText must be called before the view is
 * created.
 */
package cz.obrirel.firmy;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class AgreementFragment  extends Fragment {
    private String mAgreementText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup mainLayout = (ViewGroup)inflater.inflate(R.layout.accept_agreement_layout, null);
        ((TextView)mainLayout.findViewById(R.id.agreement_text)).setText(mAgreementText);
        mainLayout.findViewById(R.id.accept_agreement).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((UserPremiseActivity)getActivity()).acceptAgreement();
            }
        });

        return mainLayout;
    }

    public void setAgreementText(String agreement) {
        mAgreementText = agreement;
    }
}
