/*
 * Eye prescription for one product: spherical power, cylindrical power and axis, each held as a
 * ValuePair with separate left and right entries. All fields are plain mutable state with getters
 * and setters, except powerType, which has no accessor here.
 */
package com.zendeza.lite.model;

public class Prescription {

    private String powerType;
    private Product product;

    /**
     * Each of these is null until its setter is called.
     */
    private ValuePair sphericalPower;
    private ValuePair cylindricalPower;
    private ValuePair axis;

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public ValuePair getSphericalPower() {
        return sphericalPower;
    }

    public void setSphericalPower(ValuePair sphericalPower) {
        this.sphericalPower = sphericalPower;
    }

    public ValuePair getCylindricalPower() {
        return cylindricalPower;
    }

    public void setCylindricalPower(ValuePair cylindricalPower) {
        this.cylindricalPower = cylindricalPower;
    }

    public ValuePair getAxis() {
        return axis;
    }

    public void setAxis(ValuePair axis) {
        this.axis = axis;
    }

    /**
     * One measurement split by side; each side keeps a string value and an int position, which
     * stay null and 0 until set, so a position of 0 looks the same as an unset one.
     */
    public static class ValuePair {
        private String leftValue;
        private int leftPosition;

        private String rightValue;
        private int rightPosition;

        public String getLeftValue() {
            return leftValue;
        }

        public void setLeftValue(String leftValue) {
            this.leftValue = leftValue;
        }

        public int getLeftPosition() {
            return leftPosition;
        }

        public void setLeftPosition(int leftPosition) {
            this.leftPosition = leftPosition;
        }

        public String getRightValue() {
            return rightValue;
        }

        public void setRightValue(String rightValue) {
            this.rightValue = rightValue;
        }

        public int getRightPosition() {
            return rightPosition;
        }

        public void setRightPosition(int rightPosition) {
            this.rightPosition = rightPosition;
        }
    }
}
