package com.cysadex.vm.frontend;

import android.view.View;

import com.cysadex.cp.R;

/**
 * UI for details of a report on a mail.
 */
public class DeliveryReportNormalActivity extends DeliveryReportActivity
{
  /* (non-Javadoc)
   * @see com.cysadex.vm.frontend.DeliveryReportActivity#getLayout()
   */
  @Override
  protected int getLayout()
  {
    // The normal variant uses the standard report layout and menu, which include a delete action.
    return R.layout.delivery_report;
  }

  /* (non-Javadoc)
   * @see com.cysadex.vm.frontend.DeliveryReportActivity#getMenu()
   */
  @Override
  protected int getMenu()
  {
    return R.menu.delivery_report_menu;
  }

  /* (non-Javadoc)
   * @see com.cysadex.vm.frontend.AbstractDetailsActivity#getFolder()
   */
  @Override
  protected int getFolder()
  {
    // Folder 1 is used here, in contrast to folder 2 for deleted reports.
    return 1;
  }

  /**
   * Handles a press of the delete button.
   */
  public void onDeleteButtonClick(View view)
  {
    handleDeletePressed();
  }
}
