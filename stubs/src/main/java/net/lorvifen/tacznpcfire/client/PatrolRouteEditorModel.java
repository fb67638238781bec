// Stand-in for the maker's PatrolRouteEditorModel: a list of route points with input fields, edit selection,
// checked rows and scrolling.
package net.lorvifen.tacznpcfire.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

public class PatrolRouteEditorModel {
    public record Point(double x, double y, double z) {
    }

    private final int maxPoints;
    private final List<Point> points = new ArrayList<>();
    private final Set<Integer> checked = new TreeSet<>();
    private String inputX = "";
    private String inputY = "";
    private String inputZ = "";
    private int editIndex = -1;
    private int scroll;

    public PatrolRouteEditorModel(int maxPoints) {
        this.maxPoints = maxPoints;
    }

    public List<Point> points() {
        return List.copyOf(points);
    }

    public int size() {
        return points.size();
    }

    public boolean isFull() {
        return points.size() >= maxPoints;
    }

    public String inputX() {
        return inputX;
    }

    public String inputY() {
        return inputY;
    }

    public String inputZ() {
        return inputZ;
    }

    public void inputX(String value) {
        inputX = value == null ? "" : value;
    }

    public void inputY(String value) {
        inputY = value == null ? "" : value;
    }

    public void inputZ(String value) {
        inputZ = value == null ? "" : value;
    }

    public void setInputPoint(Point point) {
        inputX = displayCoordinate(point.x());
        inputY = displayCoordinate(point.y());
        inputZ = displayCoordinate(point.z());
    }

    /** Appends the point typed in the fields; false when full or a field does not parse. */
    public boolean addInput() {
        Point point = parseInput();
        if (point == null || isFull()) return false;
        points.add(point);
        return true;
    }

    /** Replaces the point selected for editing with the typed one. */
    public boolean updateInput() {
        Point point = parseInput();
        if (point == null || !hasEditSelection()) return false;
        points.set(editIndex, point);
        return true;
    }

    private Point parseInput() {
        try {
            double x = Double.parseDouble(inputX.trim());
            double y = Double.parseDouble(inputY.trim());
            double z = Double.parseDouble(inputZ.trim());
            if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) return null;
            return new Point(x, y, z);
        } catch (NumberFormatException bad) {
            return null;
        }
    }

    /** Selects a row for editing and copies its point into the fields. */
    public void selectForEdit(int index) {
        if (index < 0 || index >= points.size()) {
            editIndex = -1;
            return;
        }
        editIndex = index;
        setInputPoint(points.get(index));
    }

    public boolean hasEditSelection() {
        return editIndex >= 0 && editIndex < points.size();
    }

    public int editIndex() {
        return editIndex;
    }

    public void toggleChecked(int index) {
        if (index < 0 || index >= points.size()) return;
        if (!checked.remove(index)) checked.add(index);
    }

    public int checkedCount() {
        return checked.size();
    }

    /** Deletes the checked rows; false when none were checked. */
    public boolean deleteChecked() {
        if (checked.isEmpty()) return false;
        List<Point> kept = new ArrayList<>();
        for (int i = 0; i < points.size(); i++) {
            if (!checked.contains(i)) kept.add(points.get(i));
        }
        points.clear();
        points.addAll(kept);
        checked.clear();
        editIndex = -1;
        return true;
    }

    public void replacePoints(List<Point> replacement) {
        points.clear();
        if (replacement != null) {
            for (Point point : replacement) {
                if (points.size() >= maxPoints) break;
                points.add(point);
            }
        }
        checked.clear();
        editIndex = -1;
        scroll = 0;
    }

    public int scroll() {
        return scroll;
    }

    public void scrollBy(double delta, int visibleRows) {
        scroll -= (int) Math.signum(delta);
        clampScroll(visibleRows);
    }

    public void scrollToEnd(int visibleRows) {
        scroll = Math.max(0, points.size() - visibleRows);
    }

    public void clampScroll(int visibleRows) {
        scroll = Math.max(0, Math.min(scroll, Math.max(0, points.size() - visibleRows)));
    }

    public boolean isChecked(int index) {
        return checked.contains(index);
    }

    /** Whole numbers without decimals, others with up to two decimals. */
    public static String displayCoordinate(double value) {
        if (value == Math.rint(value) && Math.abs(value) < 1.0E15) return Long.toString((long) value);
        String text = String.format(Locale.ROOT, "%.2f", value);
        while (text.endsWith("0")) text = text.substring(0, text.length() - 1);
        return text.endsWith(".") ? text.substring(0, text.length() - 1) : text;
    }
}
