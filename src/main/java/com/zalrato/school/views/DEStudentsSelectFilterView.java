/*
 * Restricts the destination picker to the students of a single class and draws each chosen student
 * as a token with a photo. setIdClass stores the class and starts a load with an empty filter. The
 * loader calls back onServiceFinish. A good response replaces the destination list and refreshes
 * the item adapter. A failed one goes to the cancel handler. Until a positive class id is set, no
 * load is started.
 */
package com.zalrato.school.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.school.R;
import com.zalrato.school.controlers.DEClassDiaryEventStudentsLoader;
import com.zalrato.school.models.DEStudent;

/*
* Destinations filter view that selects students of one class
*@see DECalendarDestinationsFilterView
 */
public class DEStudentsSelectFilterView extends DECalendarDestinationsFilterView {

    /**
     * Zero means no class chosen. callLoadService starts no request while it stays at zero.
     */
    int idClass = 0;

    public DEStudentsSelectFilterView(Context context) {
        super(context);
    }

    public DEStudentsSelectFilterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DEStudentsSelectFilterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    //draw a token with the student photo
    @Override
    protected void fillTokens() {
        // Rebuilds every token from scratch. Token i takes the photo of selected item i, so
        // adapter and selection must list items in the same order.
        tokenList.removeAllViews();
        View studentTokenView;
        ImageView tokenImageView;
        for (int i = 0; i < tokensAdapter.getCount(); i++) {
            studentTokenView = tokensAdapter.getView(i, null, tokenList);
            tokenImageView = (ImageView) studentTokenView.findViewById(R.id.token_avatar);
            tokenImageView.setVisibility(View.VISIBLE);
            DEStudent classStudent = (DEStudent) getSelectedItems().get(i);
            classStudent.putInImageView(tokenImageView);
            tokenList.addView(studentTokenView);
        }
    }

    //Load only students from the selected class
    @Override
    void callLoadService(String filter, int currentPage) {
        if (idClass > 0) {
            DEClassDiaryEventStudentsLoader studentsService = new DEClassDiaryEventStudentsLoader((Activity) getContext(), idClass, filter);
            studentsService.setServiceCallback(this);
            studentsService.doExecute();
        }
    }

    public void setIdClass(int idClass){
        this.idClass = idClass;
        // Choosing a class starts loading its students at once, with no search text.
        callLoadService("",0);
    }

    @Override
    public void onServiceFinish(DEServiceCaller serviceCaller) {
        if (serviceCaller.getServiceResponse().isResponseOk()) {
            if (serviceCaller instanceof DEClassDiaryEventStudentsLoader) {
                // Clearing first keeps students from an earlier class or filter out of the list.
                destinations.clear();
                destinations.addAll(((DEClassDiaryEventStudentsLoader) serviceCaller).getStudents());
                itemsAdapter.notifyDataSetChanged();
            }
        } else {
            onServiceCancel(serviceCaller);
        }
    }

}
