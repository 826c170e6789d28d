package com.cysadex.vm.frontend;

import android.view.View;

import com.cysadex.cp.R;

/**
 * UI for details of a report on a mail.
 */
public class DeliveryReportDeletedActivity extends DeliveryReportActivity
{
  /* (non-Javadoc)
   * @see com.cysadex.vm.frontend.DeliveryReportActivity#getLayout()
   */
  @Override
  protected int getLayout()
  {
    // The deleted-folder variant uses its own layout and menu, which include a restore action.
    return R.layout.deleted_delivery_report;
  }

  /* (non-Javadoc)
   * @see com.cysadex.vm.frontend.DeliveryReportActivity#getMenu()
   */
  @Override
  protected int getMenu()
  {
    return R.menu.deleted_delivery_report_menu;
  }

  /* (non-Javadoc)
   * @see com.cysadex.vm.frontend.AbstractDetailsActivity#getFolder()
   */
  @Override
  protected int getFolder()
  {
    // Folder 2 is the deleted items folder, matching DeletedItemsListActivity.
    return 2;
  }

  /**
   * Handles a press of the restore button.
   */
  public void onRestoreButtonClick(View view)
  {
    handleRestorePressed();
  }
}
