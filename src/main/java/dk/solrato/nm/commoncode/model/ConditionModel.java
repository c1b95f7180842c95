/*
 * Plain record of a condition text tied to a supplier id, with a success flag and create and edit
 * dates kept as strings. The fields are public and also have accessors, so they can be read or
 * written either way. Nothing validates them, and until set they hold Java defaults: false, 0 and
 * null.
 */
package dk.solrato.nm.commoncode.model;

public class ConditionModel
{
    public boolean Success;

    public String ConditionText;

    public String CreateDate;

    public String EditDate;

    public int SupplierId;

    public boolean isSuccess()
    {
        return Success;
    }

    public void setSuccess(boolean success)
    {
        Success = success;
    }

    public int getSupplierId()
    {
        return SupplierId;
    }

    public void setSupplierId(int supplierId)
    {
        SupplierId = supplierId;
    }

    public String getConditionText()
    {
        return ConditionText;
    }

    public void setConditionText(String conditionText)
    {
        ConditionText = conditionText;
    }

    public String getCreateDate()
    {
        return CreateDate;
    }

    public void setCreateDate(String createDate)
    {
        CreateDate = createDate;
    }

    public String getEditDate()
    {
        return EditDate;
    }

    public void setEditDate(String editDate)
    {
        EditDate = editDate;
    }
}
